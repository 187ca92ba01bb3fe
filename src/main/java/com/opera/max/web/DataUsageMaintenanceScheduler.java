/*
 * Schedules a daily wakeup at the configured local hour; it flushes pending web traffic data.
 */
package com.opera.max.web;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class DataUsageMaintenanceScheduler extends BroadcastReceiver {
    private static int maintenanceHour = 4;

    public static void scheduleDaily(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, maintenanceHour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The start time is today at that hour even if it has already passed; in that case the
        // repeating alarm fires promptly and then daily. An equal PendingIntent replaces the
        // previous schedule, so repeated calls do not stack alarms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(context, 0, new Intent(context, DataUsageMaintenanceScheduler.class), 0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WebTrafficManager manager = WebTrafficManager.getOrCreate(context);
        manager.flushPending();
    }
}

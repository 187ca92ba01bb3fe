/*
 * Receives the repeating alarm set by FlurryPeriodicReportService.scheduleReport and starts that
 * service, whose onHandleIntent then produces the reports.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlurryPeriodicReportService$OnAlarmReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alarmIntent = new Intent(context, FlurryPeriodicReportService.class);
        context.startService(alarmIntent);
    }
}

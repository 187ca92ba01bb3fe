/*
 * Keeps a countdown of remaining charge time and tells listeners when its charge level changes.
 * The countdown is stored as targetTime plus the elapsedRealtime at which it was set, so
 * getRemainingTime derives the current value without ticking. setChargeTime re-bases the countdown
 * and schedules alarms that deliver ChargeUpStateUpdateReceiver. That receiver's refreshState
 * feeds the current remaining time back into setChargeTime, which re-checks the level and
 * reschedules. On a level change it updates the web traffic network state and fires the listener
 * set.
 */
package com.opera.max.web;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.opera.max.ui.v2.AppSettings;

public final class ChargeUpManager {
    /**
     * One hour in milliseconds. A countdown further than this from its level floor also gets an
     * hourly inexact check.
     */
    private static final long INEXACT_ALARM_THRESHOLD = 3600000L;

    private final Context appContext;
    private final SharedPreferences.Editor prefsEditor;

    private final AlarmManager alarmManager;
    private final PendingIntent updateIntent;
    private final PendingIntent exactUpdateIntent;

    private long lastUpdateTime;
    private long targetTime;
    final long chargeTime;

    private static ChargeUpManager instance;
    private final ChargeUpListenerSet listeners = new ChargeUpListenerSet((byte) 0);

    public static synchronized ChargeUpManager peekInstance() {
        return instance;
    }

    public static synchronized ChargeUpManager getInstance(Context context) {
        init(context);
        return instance;
    }

    public static synchronized void init(Context context) {
        if (instance == null)
            instance = new ChargeUpManager(context);
    }

    private ChargeUpManager(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("com.opera.boost.chu2",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        updateIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ChargeUpStateUpdateReceiver.class), 0);
        // Request codes 0 and 1 keep these two PendingIntents distinct, so setting one alarm does
        // not replace the other. Each later set with the same intent replaces that intent's
        // earlier alarm.
        exactUpdateIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, ChargeUpStateUpdateReceiver.class), 0);

        // Falls back to AppSettings.getWeekMillis() when nothing has been stored. The init call
        // below schedules alarms without saving or notifying.
        chargeTime = prefs.getLong("chtl", AppSettings.getWeekMillis());
        setChargeTime(chargeTime, true);
    }

    // init true only called from constructor
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public synchronized void setChargeTime(long newTime, boolean init) {
        // Computed before targetTime is overwritten, because it compares the old level with the
        // new one. Outside init, setting exactly the week value always counts as a change.
        boolean changed = !init && (newTime == AppSettings.getWeekMillis()
                || ChargeLevel.levelFromMillis(targetTime) != ChargeLevel.levelFromMillis(newTime));
        targetTime = newTime;
        lastUpdateTime = SystemClock.elapsedRealtime();
        if (!init)
            prefsEditor.putLong("chtl", newTime).apply();
        // A zero or negative time schedules no alarm, since getRemainingTime already reports 0.
        if (newTime > 0) {
            // Example: with 2 hours (7,200,000) above the level floor, an inexact alarm is set for
            // one hour from now and an exact wakeup for two hours from now. With 30 minutes, only
            // the exact wakeup is set.
            long delta = ChargeLevel.millisAboveLevelFloor(newTime);
            // Alarms scheduled with AlarmManager.set() are also inexact on KitKat
            if (delta > INEXACT_ALARM_THRESHOLD) {
                    /* Scheduled INEXACT alarm to be sure that state check will not happen
                     * while device is in sleep mode */
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INEXACT_ALARM_THRESHOLD, updateIntent);
            }
            if (AppSettings.supportsKitKat)
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delta, exactUpdateIntent);
            else
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delta, exactUpdateIntent);
        }
        if (changed) {
            WebTrafficManager manager = WebTrafficManager.getOrCreate(appContext);
            manager.getNetworkState().onChargeStateChanged(ChargeUpNotifier.forLevel(ChargeLevel.levelFromMillis(newTime)));
            listeners.fireAll();
        }
    }

    public void addListener(ChargeUpListener listener) {
        listeners.addCallback(listener);
    }

    public synchronized long getRemainingTime() {
        if (targetTime > 0) {
            // Example: targetTime 10,000 set at lastUpdateTime 1,000 and read at 12,000 gives
            // 10,000 - 11,000 = -1,000, which is clamped to 0.
            long remainingTime = targetTime - (SystemClock.elapsedRealtime() - lastUpdateTime);
            return remainingTime < 0 ? 0 : remainingTime;
        }

        return 0;
    }

    public void removeListener(ChargeUpListener listener) {
        listeners.removeCallback(listener);
    }

    synchronized final void refreshState() {
        // Re-bases the countdown on its current value. That saves it, and fires listeners if the
        // level has moved.
        setChargeTime(getRemainingTime(), false);
    }

    public static class ChargeUpStateUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChargeUpManager manager = peekInstance();
            if (manager != null)
                manager.refreshState();
        }
    }
}

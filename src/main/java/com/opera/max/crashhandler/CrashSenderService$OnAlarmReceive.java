/*
 * Alarm receiver whose only job is to start CrashSenderService, which then uploads any pending
 * crash logs.
 */
package com.opera.max.crashhandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CrashSenderService$OnAlarmReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CrashSenderService.class));
    }
}

/*
 * Receives the periodic report alarm broadcast; each delivery only starts PeriodicReportService,
 * which does the reporting work.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PeriodicReportService$OnAlarmReceive extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, PeriodicReportService.class));
	}

}

/*
 * Handles the shutdown broadcast. It saves the ReportManager state if one exists. Then, only when
 * NetworkStats already has an instance, it cancels the periodic report alarm, syncs the stats with
 * their monitor and saves them.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PeriodicReportService$OnShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ReportManager scheduler = ReportManager.current();
		if (scheduler != null) scheduler.persist(context);
		NetworkStats reportQueue = NetworkStats.getInstance();
		if (reportQueue != null) {
			PeriodicReportService.cancelReport(context);
			reportQueue.syncWithMonitor(context);
			reportQueue.save(context);
		}
	}

}

package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PeriodicReportService$OnShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ReportScheduler scheduler = ReportScheduler.peekInstance();
		if (scheduler != null) scheduler.onShutdown(context);
		ReportQueue reportQueue = ReportQueue.peekInstance();
		if (reportQueue != null) {
			PeriodicReportService.cancelReport(context);
			reportQueue.collect(context);
			reportQueue.persist(context);
		}
	}

}

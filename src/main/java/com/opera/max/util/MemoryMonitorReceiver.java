/*
 * Starts memory monitoring when the broadcast action equals the start action, ignoring case; any
 * other action stops it.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MemoryMonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("com.opera.max.memory_monitor.start")) {
			MemoryMonitorService.startMonitoring(context);
		} else {
			MemoryMonitorService.stopMonitoring(context);
		}
	}
}

/*
 * Starts a capacity check as soon as it is constructed, and lets the owner cancel it so that no
 * result is delivered.
 */
package com.opera.max;

import android.content.Context;

public final class CapacityCheckRunner {
	private CapacityCheckTask task;

	public CapacityCheckRunner(Context appContext, CapacityCallback callback) {
		task = new CapacityCheckTask(appContext);
		task.setListener(callback);
		task.execute();
	}

	public final void cancel() {
		if (task != null) {
			task.setListener(null);
			task.cancel(true);
			task = null;
		}
	}
}

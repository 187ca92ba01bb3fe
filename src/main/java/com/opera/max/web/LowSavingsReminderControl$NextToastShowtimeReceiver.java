/*
 * Receives the next-toast alarm. On an existing control it marks a reminder pending and rechecks;
 * without a control instance nothing happens.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LowSavingsReminderControl$NextToastShowtimeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LowSavingsReminderControl instance = LowSavingsReminderControl.peekInstance();
		if (instance != null) {
			instance.toastPending = true;
			instance.showReminderIfNeeded();
		}
	}
}

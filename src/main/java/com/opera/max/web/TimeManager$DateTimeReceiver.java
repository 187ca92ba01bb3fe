/*
 * Handles system date, clock and time zone broadcasts. It refreshes the shared time format and, if
 * a TimeManager already exists, forwards a one-bit mask (1 date, 2 time set, 4 time zone) to that
 * manager's listeners.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

public class TimeManager$DateTimeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context,
			Intent intent) {
		// Refreshed for every broadcast received, even when no manager exists yet.
		LocaleUtils.timeFormat = DateFormat.getTimeFormat(context);
		// peekInstance never creates a manager; when there is none, there are no listeners to
		// tell.
		TimeManager timeManager = TimeManager.peekInstance();
		if (timeManager != null) {
			int eventMask = 0;
			if (intent.getAction().equals(
					"android.intent.action.DATE_CHANGED")) {
				eventMask = 1;
			} else if (intent.getAction().equals(
					"android.intent.action.TIME_SET")) {
				eventMask = 2;
			} else if (intent.getAction().equals(
					"android.intent.action.TIMEZONE_CHANGED")) {
				eventMask = 4;
			}
			if (eventMask == 0) {
				return;
			}
			TimeManager.dispatchTimeChange(timeManager, eventMask);
		}
	}

}

/*
 * Builds PendingIntents that open MainActivity. createMainIntent sets the launcher action, the
 * task flags and a notification_launched_activity extra, and both factories wrap it with distinct
 * request codes and FLAG_UPDATE_CURRENT, so a later call replaces the extras of a matching pending
 * intent.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.MainActivity;

public final class NotificationIntents {
	public static PendingIntent createNotificationIntent(Context context, int notificationId) {
		Intent intent = createMainIntent(context);
		// CLEAR_TOP is added only for notification launches, on top of NEW_TASK and SINGLE_TOP.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Each notification uses its own request code so the pending intents stay distinct
		int rqStatusId = -1;
		// Only ids 0, 2 and 3 are mapped, to request codes 4, 3 and 5; any other id, 1 included,
		// throws UnsupportedOperationException.
		switch (notificationId) {
		case 0:
			rqStatusId = 4;
			break;
		case 2:
			rqStatusId = 3;
			break;
		case 3:
			rqStatusId = 5;
			break;
		default:
			throw new UnsupportedOperationException();
		}
		// The id travels as an extra, so the opening notification's id reaches the activity.
		intent.putExtra("com.opera.max.mad", notificationId);
		return PendingIntent.getActivity(context, rqStatusId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent createLaunchIntent(Context context) {
		// Request code 1 is not among the notification codes, keeping this pending intent apart
		// from theirs.
		return PendingIntent.getActivity(context, 1, createMainIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static Intent createMainIntent(Context context) {
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.putExtra("notification_launched_activity", true);
		return i;
	}
}

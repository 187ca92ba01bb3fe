/*
 * Schedules capacity checks through a one-shot wall-clock alarm that starts
 * ServerCapacityCheckerService. The service runs one check via CapacityCheckRunner. It posts a
 * notification when access is granted or the queue position has improved, unless the static
 * capacityState handles it. After a network error it retries in an hour, and in every case it then
 * stops itself. The allowed status and last queue position are read from the same preferences file
 * that CapacityCheckTask writes.
 */
package com.opera.max;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.NotificationManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.opera.max.ui.v2.FirstRunScreen;
import com.opera.max.util.TimeRange;

import java.util.Calendar;

public final class ServerCapacity {
	/**
	 * When this is null, every qualifying result is turned into a notification.
	 */
	public static CapacityState capacityState;

	static void scheduleCheck(Context context, long scheduleAt) {
		final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// RTC uses wall-clock time and does not wake the device. Setting again with the same
		// PendingIntent replaces the earlier alarm.
		manager.set(AlarmManager.RTC, scheduleAt, getCheckerPendingIntent(context));
	}

	public static boolean isAllowed(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("com.opera.boost.frs",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("capacity.server.allowed", false);
	}

	/**
	 * True only when access is not yet granted and a queue position was stored. In that case it
	 * also re-arms the daily check as a side effect.
	 */
	public static boolean hasPendingQueue(Context context) {
		boolean isAllowed = isAllowed(context);
		if (!isAllowed) {
			SharedPreferences prefs = context.getSharedPreferences("com.opera.boost.frs", Context.MODE_PRIVATE);
			if (prefs.contains("capacity.server.queue.position")) {
				scheduleNextCheck(context);
				return true;
			}
		}
		return false;
	}

	public static void cancelNotification(Context context) {
		final NotificationManager mN = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mN.cancel(7);
	}

	static void scheduleNextCheck(Context context) {
		Calendar c = Calendar.getInstance();

		// Targets 12:00 local time today, or tomorrow if that time has passed. At 09:30 the alarm
		// is set for today at 12:00; at 15:00 it is set for tomorrow at 12:00.
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		if (c.getTimeInMillis() < TimeRange.now()) {
			c.add(Calendar.DATE, 1);
		}

		scheduleCheck(context, c.getTimeInMillis());
	}

	static PendingIntent getCheckerPendingIntent(Context context) {
		Intent i = new Intent(context, ServerCapacityCheckerService.class);
		// Request code 0 and no flags give the same PendingIntent identity on every call, which
		// lets CapacityCheckTask cancel the alarm set here.
		return PendingIntent.getService(context, 0, i, 0);
	}

	public static class ServerCapacityCheckerService extends Service {

		private final CapacityCallback resultCallback = new CapacityCallback() {
			@Override
			public void onResult(CapacityResult result) {
				switch (result.getCode()) {
				case OK:
					// Notifies only when there is no observer or the observer reports not allowed.
					// The shared notification id replaces any earlier capacity notice and is what
					// cancelNotification clears.
					if (capacityState == null || !capacityState.isAllowed()) {
						Context context = ServerCapacityCheckerService.this;

						Intent notificationIntent = new Intent(context, FirstRunScreen.class);
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent.putExtra("check.capacity", true);

						PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

						RemoteViews remote = new RemoteViews(context.getPackageName(),
								R.layout.v2_notification_server_capacity);

						remote.setTextViewText(R.id.v2_notification_server_capacity_title,
								context.getString(R.string.v2_app_name));
						remote.setTextViewText(R.id.v2_notification_server_capacity_message,
								context.getString(R.string.v2_server_capacity_notification_allowed_message));

						NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

						builder.setSmallIcon(R.drawable.v2_sb_savings_off);
						builder.setPriority(0);
						builder.setAutoCancel(true);
						builder.setContent(remote);
						builder.setContentIntent(intent);
						builder.setTicker(context.getString(R.string.v2_server_capacity_notification_allowed_ticker));

						final NotificationManager mN = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mN.notify(7, builder.build());
					}
					break;
				case REACHED_CAPACITY:
					QueueCapacityResult queueResult = (QueueCapacityResult) result;

					// Only advanced results notify, and only if the observer does not show the
					// queue itself. Unchanged or worse positions stay silent.
					if (queueResult.isAdvanced()) {
						if (capacityState == null || !capacityState.showQueue(queueResult)) {
							Context context = ServerCapacityCheckerService.this;

							Intent notificationIntent = new Intent(context, FirstRunScreen.class);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							notificationIntent.putExtra("check.capacity", true);

							PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

							RemoteViews remote = new RemoteViews(context.getPackageName(),
									R.layout.v2_notification_server_capacity);

							remote.setTextViewText(R.id.v2_notification_server_capacity_title,
									context.getString(R.string.v2_app_name));
							remote.setTextViewText(R.id.v2_notification_server_capacity_message,
									context.getString(R.string.v2_server_capacity_notification_advanced_in_queue_message));

							NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

							builder.setSmallIcon(R.drawable.v2_sb_savings_off);
							builder.setPriority(0);
							builder.setAutoCancel(true);
							builder.setContent(remote);
							builder.setContentIntent(intent);
							builder.setTicker(context.getString(R.string.v2_server_capacity_notification_advanced_in_queue_ticker));

							final NotificationManager mN = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							mN.notify(7, builder.build());
						}
					}
					break;
				case NETWORK_ERROR:
					// The task schedules nothing after a network error, so this hourly retry keeps
					// checks going. GEO_IP_BLOCKED schedules nothing at all.
					long nextTry = TimeRange.now() + 60 * 60 * 1000; // one hour ahead
					scheduleCheck(ServerCapacityCheckerService.this, nextTry);
				default:
					break;
				}

				// Every outcome ends the service; onDestroy then cancels the finished runner,
				// which has no further effect.
				ServerCapacityCheckerService.this.stopSelf();
			}
		};

		private CapacityCheckRunner checker;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			// The check starts once per service instance, so further start requests while it runs
			// do not launch another.
			checker = new CapacityCheckRunner(this, resultCallback);
		}

		@Override
		public void onDestroy() {
			// Cancelling clears the listener, so a check still running when the service is
			// destroyed delivers nothing.
			if (checker != null) {
				checker.cancel();
				checker = null;
			}
		}
	}
}

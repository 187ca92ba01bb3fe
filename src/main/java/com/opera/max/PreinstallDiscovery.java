/*
 * Shows a launch notification, up to three times, on devices that use mobile data. Static enable
 * and disable start or permanently stop DiscoveryService, whose disabled flag lives in its own
 * preferences file. The service persists counted screen-on time and mobile bytes read from
 * TrafficStats. It polls traffic every five minutes while on mobile data under the 5 MiB quota.
 * Connectivity broadcasts start or stop that polling. Connectivity and screen broadcasts then
 * check whether the quota is reached and seven days of counted time have passed since the last
 * notice. If so, and mobile is connected with the screen on and unlocked, the service notifies.
 */
package com.opera.max;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.opera.max.util.DelayedTask;
import com.opera.max.vpn.NetworkMonitor;
import com.opera.max.web.NotificationIntents;

public class PreinstallDiscovery {

	public static void disable(Context context) {
		// The public path also clears any visible discovery notification.
		disableService(context, true);
	}

	static void disableService(Context context, boolean cancelNotification) {
		if (isDisabled(context))
			return;

		// The service passes false so that the notification it has just posted stays visible.
		if (cancelNotification) {
			final NotificationManager mN = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mN.cancel(9);
		}

		SharedPreferences prefs = context.getSharedPreferences("preinstall.discovery", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before the service stops and any
		// later enable sees it.
		prefs.edit().putBoolean("disabled", true).commit();

		context.stopService(new Intent(context, DiscoveryService.class));
	}

	public static void enable(Context context) {
		// Once disabled, enabling is refused for good. Starting an already-running service only
		// re-delivers the start command.
		if (isDisabled(context))
			return;

		context.startService(new Intent(context, DiscoveryService.class));
	}

	private static boolean isDisabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("preinstall.discovery", Context.MODE_PRIVATE);
		return prefs.getBoolean("disabled", false);
	}

	public static class DiscoveryService extends Service {
		private SharedPreferences prefs;
		/**
		 * One editor is reused for all writes; its puts stay pending until the next apply or
		 * commit.
		 */
		SharedPreferences.Editor editor;
		/**
		 * Counted time in ms, persisted as ut. Adding the unsaved span since lastSampleTime gives
		 * the current usage total.
		 */
		long totalUsageTime;
		long lastSampleTime;
		private long lastTxBytes;
		private long lastRxBytes;
		/**
		 * Mobile bytes counted so far, persisted as u. The value -1 means nothing has been counted
		 * yet.
		 */
		long mobileBytes;
		private ConnectivityManager connectivityManager;
		PowerManager powerManager;
		KeyguardManager keyguardManager;

		int notificationCount;
		/**
		 * Usage total at the last notification, in the same units as totalUsageTime rather than a
		 * clock time.
		 */
		long lastNotifiedTime;

		/**
		 * Intervals in ms are 15 minutes, 5 minutes and 7 days (604,800,000, within int range).
		 * The quota is 5 MiB, which is 5,242,880 bytes.
		 */
		private static final int SAMPLE_FREQ = 15 * 60 * 1000;
		private static final int IDLE_DELAY = 5 * 60 * 1000;
		private static final int REPEAT_DELAY = 7 * 24 * 60 * 60 * 1000;
		private static final long QUOTA_LEFT = 5 * 1024 * 1024;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

			prefs = getSharedPreferences("preinstall.discovery", MODE_PRIVATE);
			editor = prefs.edit();

			notificationCount = prefs.getInt("nn", 0);
			assert (notificationCount < 3);

			lastNotifiedTime = prefs.getLong("ltn", 0);
			totalUsageTime = prefs.getLong("ut", 0);
			// Sampling restarts at creation, so after the service is recreated, only the persisted
			// time carries over.
			lastSampleTime = SystemClock.elapsedRealtime();
			mobileBytes = prefs.getLong("u", -1);

			// Baselines come from the current counters, so traffic before the service started is
			// not counted. Non-positive readings, such as the unsupported value -1, leave the
			// baseline at 0.
			long aux = TrafficStats.getMobileRxBytes();
			if (aux > 0) {
				lastRxBytes = aux;
			}
			aux = TrafficStats.getMobileTxBytes();
			if (aux > 0) {
				lastTxBytes = aux;
			}

			if (isWithinDataBudget()) {
				startUsageTimer();
			}

			// This task runs whatever the network state, unlike the usage timer above.
			usageCheckTask.schedule(IDLE_DELAY);

			registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// USER_PRESENT changes no counters, but it re-runs the notification check right after
			// unlock, when the keyguard no longer blocks it.
			filter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(screenReceiver, filter);
		}

		@Override
		public void onDestroy() {
			unregisterReceiver(screenReceiver);
			unregisterReceiver(connectivityReceiver);

			usageCheckTask.cancel();
			// stopUsageTimer flushes the byte counters before the polling stops.
			stopUsageTimer();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// START_STICKY lets the system recreate the service after it is killed; onCreate then
			// reloads its state from preferences.
			return START_STICKY;
		}

		private void saveUsageTime(boolean current) {
			long now = SystemClock.elapsedRealtime();
			long sample = now - lastSampleTime;
			// Periodic callers pass false and only save once 15 minutes have built up. With
			// 5-minute ticks, that happens on every third tick.
			if (current || sample >= SAMPLE_FREQ) {
				totalUsageTime += sample;
				lastSampleTime = now;
				// apply also writes any puts still pending on the shared editor.
				editor.putLong("ut", totalUsageTime).apply();
			}
		}

		final boolean isMobileConnected() {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return (networkInfo != null && NetworkMonitor.isMobileType(networkInfo.getType()) && networkInfo
					.isConnected());
		}

		private boolean addMobileBytes(long bytes) {
			if (bytes > 0) {
				// The start value -1, or zero, is replaced rather than added to: -1 followed by a
				// first delta of 1000 gives 1000.
				if (mobileBytes > 0) {
					mobileBytes += bytes;
				} else {
					mobileBytes = bytes;
				}
				return true;
			}
			return false;
		}

		final boolean isWithinDataBudget() {
			// The initial -1 counts as under the quota, so tracking starts before any byte is
			// counted.
			return (mobileBytes < QUOTA_LEFT && isMobileConnected());
		}

		private boolean usageTimerRunning;

		final void startUsageTimer() {
			// The flag prevents scheduling the poll twice when repeated connectivity broadcasts
			// arrive.
			if (!usageTimerRunning) {
				idleCheckTask.schedule(IDLE_DELAY);
				usageTimerRunning = true;
			}
		}

		final void stopUsageTimer() {
			if (usageTimerRunning) {
				updateTrafficCounters();
				idleCheckTask.cancel();
				usageTimerRunning = false;
			}
		}

		final void updateTrafficCounters() {
			boolean updated = false;
			long aux = TrafficStats.getMobileRxBytes();
			// Only growth above the last reading counts. A lower reading adds nothing and leaves
			// the baseline where it was.
			if (aux > lastRxBytes) {
				updated |= addMobileBytes(aux - lastRxBytes);
				lastRxBytes = aux;
			}

			aux = TrafficStats.getMobileTxBytes();
			if (aux > lastTxBytes) {
				updated |= addMobileBytes(aux - lastTxBytes);
				lastTxBytes = aux;
			}

			// Persists only when bytes were added, so an idle poll writes nothing.
			if (updated) {
				editor.putLong("u", mobileBytes).apply();
			}
		}

		/**
		 * Runs every 5 minutes for the whole service lifetime, so usage time is saved while the
		 * screen stays on with no screen events; time with the screen off is not counted.
		 */
		private final DelayedTask usageCheckTask = new DelayedTask() {
			@Override
			protected void execute() {
				if (powerManager.isScreenOn()) {
					saveUsageTime(false);
				}
				schedule(IDLE_DELAY);
			}
		};

		private final DelayedTask idleCheckTask = new DelayedTask() {
			@Override
			protected void execute() {
				// Polling stops by itself once the quota is reached or mobile data drops. It marks
				// the timer stopped so that a later broadcast can restart it.
				updateTrafficCounters();
				if (isWithinDataBudget()) {
					schedule(IDLE_DELAY);
				} else {
					usageTimerRunning = false;
				}
			}
		};

		private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(final Context context, final Intent intent) {
				if (isWithinDataBudget()) {
					startUsageTimer();
				} else {
					stopUsageTimer();
				}

				// Current usage total: persisted time plus the unsaved span since lastSampleTime.
				// With nothing notified yet, lastNotifiedTime is 0, so the first notice needs
				// 604,800,000 ms of counted time.
				long timeActive = SystemClock.elapsedRealtime() - lastSampleTime + totalUsageTime;
				long timeSinceLastNotificationShown = timeActive - lastNotifiedTime;
				int timesNotified = notificationCount;

				if (timeSinceLastNotificationShown >= REPEAT_DELAY) {
					if (mobileBytes >= QUOTA_LEFT) {
						boolean showNotification = false;
						// check that network is on
						if (isMobileConnected()) {
							// check that screen is on
							if (powerManager.isScreenOn()) {
								// check that screen is unlocked
								boolean screenUnlocked = true;
								// Uses the older locked-screen check; on API 16 and later,
								// isKeyguardLocked is consulted as well.
								if (keyguardManager.inKeyguardRestrictedInputMode()) {
									screenUnlocked = false;
								} else {
									if (Build.VERSION.SDK_INT >= 16) {
										if (keyguardManager.isKeyguardLocked()) {
											screenUnlocked = false;
										}
									}
								}
								if (screenUnlocked) {
									showNotification = true;
								}
							}
						}

						if (showNotification) {
							NotificationCompat.Builder builder = new NotificationCompat.Builder(DiscoveryService.this);
							builder.setSmallIcon(R.drawable.v2_sb_savings_off);
							builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.v2_icon));
							builder.setContentTitle(getString(R.string.v2_preinstall_discovery_notification_title));
							builder.setContentText(getString(R.string.v2_preinstall_discovery_notification_message));
							builder.setSubText(getString(R.string.v2_preinstall_discovery_notification_sub_text));
							builder.setTicker(getString(R.string.v2_preinstall_discovery_notification_message));
							builder.setContentIntent(NotificationIntents.createLaunchIntent(DiscoveryService.this));
							builder.setPriority(0);
							builder.setAutoCancel(true);

							final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							final Notification notification = builder.build();
							nm.notify(9, notification);

							notificationCount++;
							editor.putInt("nn", notificationCount);

							// Storing the usage total rather than a clock time makes the next
							// notice wait another seven days of counted time.
							lastNotifiedTime = timeActive;
							editor.putLong("ltn", lastNotifiedTime);

							// commit persists the count and time synchronously, before the service
							// might be disabled below.
							editor.commit();
							// Also starts a new sample from this moment.
							saveUsageTime(true);
							// After the third notification the service disables itself, keeping
							// the notification just shown.
							if (notificationCount >= 3) {
								disableService(DiscoveryService.this, false);
							}
						}
					}
				}
			}
		};

		private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(final Context context, final Intent intent) {
				if (intent != null) {
					if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						// Restarting the sample when the screen comes on drops the time spent with
						// the screen off.
						lastSampleTime = SystemClock.elapsedRealtime();
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						// Screen-off closes the current sample, so it is counted up to this
						// moment.
						saveUsageTime(true);
					}
				}

				// Same notification check as in the connectivity receiver, run on every screen
				// event.
				long timeActive = SystemClock.elapsedRealtime() - lastSampleTime + totalUsageTime;
				long timeSinceLastNotificationShown = timeActive - lastNotifiedTime;
				int timesNotified = notificationCount;

				if (timeSinceLastNotificationShown >= REPEAT_DELAY) {
					if (mobileBytes >= QUOTA_LEFT) {
						boolean showNotification = false;
						// check that network is on
						if (isMobileConnected()) {
							// check that screen is on
							if (powerManager.isScreenOn()) {
								// check that screen is unlocked
								boolean screenUnlocked = true;
								if (keyguardManager.inKeyguardRestrictedInputMode()) {
									screenUnlocked = false;
								} else {
									if (Build.VERSION.SDK_INT >= 16) {
										if (keyguardManager.isKeyguardLocked()) {
											screenUnlocked = false;
										}
									}
								}
								if (screenUnlocked) {
									showNotification = true;
								}
							}
						}

						if (showNotification) {
							NotificationCompat.Builder builder = new NotificationCompat.Builder(DiscoveryService.this);
							builder.setSmallIcon(R.drawable.v2_sb_savings_off);
							builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.v2_icon));
							builder.setContentTitle(getString(R.string.v2_preinstall_discovery_notification_title));
							builder.setContentText(getString(R.string.v2_preinstall_discovery_notification_message));
							builder.setSubText(getString(R.string.v2_preinstall_discovery_notification_sub_text));
							builder.setTicker(getString(R.string.v2_preinstall_discovery_notification_message));
							builder.setContentIntent(NotificationIntents.createLaunchIntent(DiscoveryService.this));
							builder.setPriority(0);
							builder.setAutoCancel(true);

							final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							final Notification notification = builder.build();
							nm.notify(9, notification);

							notificationCount++;
							editor.putInt("nn", notificationCount);

							lastNotifiedTime = timeActive;
							editor.putLong("ltn", lastNotifiedTime);

							editor.commit();
							saveUsageTime(true);
							if (notificationCount >= 3) {
								disableService(DiscoveryService.this, false);
							}
						}
					}
				}
			}
		};

	}
}

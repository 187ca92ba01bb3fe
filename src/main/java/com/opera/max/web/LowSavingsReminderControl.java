/*
 * Decides when to remind the user that savings charge is low or used up, either with a timed
 * overlay toast or with an out-of-charge dialog. A single instance, created by getInstance,
 * listens to ChargeUpManager. Each charge change resets all waiting state and, at LOW or
 * OUT_OF_CHARGE, sets toastPending and calls showReminderIfNeeded. That method shows a reminder
 * only when every condition holds. For each unmet condition it registers a listener for VPN state,
 * connectivity or call state, or posts a delayed retry, and each of these calls it again. Alarms
 * and user presence re-enter it as well.
 */
package com.opera.max.web;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.OutOfChargeDialogActivity;
import com.opera.max.ui.v2.OverlayManager;
import com.opera.max.ui.v2.SavingsPassWidget;
import com.opera.max.ui.v2.UserPresenceListener;
import com.opera.max.vpn.NetworkMonitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final public class LowSavingsReminderControl implements ChargeUpListener {

	/**
	 * Set once by getInstance and never cleared in this class; peekInstance lets the receivers act
	 * only when the control already exists.
	 */
	private static LowSavingsReminderControl instance = null;

	public static synchronized LowSavingsReminderControl getInstance(Context context) {
		if (instance == null) {
			instance = new LowSavingsReminderControl(context);
		}

		return instance;
	}

	public static synchronized LowSavingsReminderControl peekInstance() {
		return instance;
	}

	public final ChargeUpManager chargeManager;
	/**
	 * showReminderIfNeeded does nothing while blocked or suppressed is true; this class never sets
	 * either one, and resetReminder clears suppressed.
	 */
	public boolean blocked;
	public boolean suppressed;

	/**
	 * True while a reminder is owed. It is set on LOW or OUT_OF_CHARGE and by the alarm receivers.
	 * It is cleared just before a reminder is shown, on reset, and when the level is neither.
	 */
	boolean toastPending;
	/**
	 * Keeps vpnListener from being added twice; VpnStateCallback clears it when it unregisters.
	 */
	boolean listenerRegistered;
	public final OverlayManager overlayManager;

	private Handler handler;

	public final Context appContext;

	/**
	 * Lets scheduleRenewal arm the renewal alarm at most once, until cancelRenewal clears it; the
	 * renewal receiver calls cancelRenewal when the alarm fires.
	 */
	private boolean alarmScheduled;
	private final KeyguardManager keyguardManager;

	private final AlarmManager alarmManager;
	private final PendingIntent renewalIntent;
	private final PendingIntent nextToastIntent;

	public final ReminderHost reminderHost;

	public final UserPresenceListener userPresenceListener = new UserPresenceCallback(this);

	final VpnStateListener vpnListener = new VpnStateCallback(this);
	private final NetworkChangeListener connectivityListener = new ConnectivityCallback(this);

	private final Runnable showToastRunnable = new ToastRunnable(this);
	private final PhoneStateListener phoneStateListener = new PhoneStateCallback(this);

	private boolean connectivityListening;
	private boolean phoneListening;
	/**
	 * Cached package names of activities that handle CALL or DIAL tel: intents. It is rebuilt when
	 * callListDirty is set or while it is still null.
	 */
	private Set phoneNumbers;
	public boolean callListDirty;

	/**
	 * Charge thresholds in ms, largest first: 10,800,000 (3 h), then 600,000 (10 min).
	 * scheduleNextToastDelay uses the first one that is below the remaining charge.
	 */
	private ArrayList reminderIntervals;

	private ArrayList toastDurations;

	private LowSavingsReminderControl(Context context) {
		toastDurations = new ArrayList(2);
		toastDurations.add(45000L);
		toastDurations.add(25000L);
		reminderIntervals = new ArrayList(2);
		reminderIntervals.add(10800000L);
		reminderIntervals.add(600000L);
		appContext = context.getApplicationContext();
		chargeManager = ChargeUpManager.getInstance(appContext);
		if (OverlayManager.instance == null) {
			OverlayManager.instance = new OverlayManager(appContext);
		}
		overlayManager = OverlayManager.instance;

		keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
		alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		renewalIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(appContext, LowSavingsReminderControl$OutOfChargeReminderRenewalReceiver.class), 0);
		// The renewal and next-toast intents target different receivers with request codes 0 and
		// 1, so cancelling one leaves the other armed.
		nextToastIntent = PendingIntent.getBroadcast(appContext, 1, new Intent(appContext, LowSavingsReminderControl$NextToastShowtimeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// Delayed retries always run on the main looper, whatever thread constructs the control.
		handler = new Handler(Looper.getMainLooper());
		// Constructing the host registers this control as a charge listener. It is the last step,
		// so every field is set before a charge callback can arrive.
		reminderHost = new ReminderHostImpl(this, context);

	}

	@Override
	public final void onChargeStateChanged() {
		updateReminderState();
	}

	public final void updateReminderState() {
		// The level is read first. The reset then cancels every alarm, listener and delayed retry,
		// so each charge change restarts the waiting from scratch.
		ChargeLevel level = ChargeLevel.levelFromMillis(chargeManager.getRemainingTime());
		resetReminder();
		if (level == ChargeLevel.LOW || level == ChargeLevel.OUT_OF_CHARGE) {
			toastPending = true;
			showReminderIfNeeded();
		}
	}

	public final void resetReminder() {
		suppressed = false;
		cancelRenewal();
		alarmManager.cancel(nextToastIntent);
		unregisterConnectivity();
		stopPhoneListening();
		handler.removeCallbacks(showToastRunnable);
		toastPending = false;
	}

	final boolean isOnVpnNetwork() {
		ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(appContext);
		NetworkInfo activeNetworkInfo = connectivityMonitor.activeNetwork;
		// True only when an active network exists and NetworkMonitor classes its type as mobile;
		// false when there is no active network.
		return activeNetworkInfo != null && (NetworkMonitor.isMobileType(activeNetworkInfo.getType()));
	}

	public final void scheduleRenewal() {
		if (!alarmScheduled) {
			// Fires 10,800,000 ms (3 h) after now on the elapsed-realtime clock.
			alarmManager.set(3, SystemClock.elapsedRealtime() + 10800000L, renewalIntent);
			alarmScheduled = true;
		}
	}

	public final void cancelRenewal() {
		if (alarmScheduled) {
			alarmManager.cancel(renewalIntent);
			alarmScheduled = false;
		}
	}

	/**
	 * Finds the first threshold below the remaining charge, arms the next-toast alarm for the
	 * moment charge reaches it, and returns that delay, or -1 when no threshold applies. Example:
	 * with 4 h left (14,400,000 ms) it picks 3 h and waits 3,600,000 ms. With 2 h left it picks 10
	 * min and waits 6,600,000 ms. With 5 min left nothing matches and it returns -1.
	 */
	private long scheduleNextToastDelay() {
		long charge = chargeManager.getRemainingTime();
		long nextInterval = -1;
		Iterator itr = reminderIntervals.iterator();
		while (itr.hasNext()) {
			long interval = ((Long) itr.next()).longValue();
			// The comparison is strict, so a charge exactly equal to a threshold skips it; exactly
			// 3 h left falls through to the 10 min threshold.
			if (charge > interval) {
				nextInterval = interval;
				break;
			}
		}
		long delay = -1;
		if (nextInterval != -1) {
			delay = charge - nextInterval;
			if (delay > 0) {
				// Resetting before arming clears toastPending, removes every listener and cancels
				// any earlier next-toast or renewal alarm, so only the new alarm stays armed.
				resetReminder();
				alarmManager.set(3, SystemClock.elapsedRealtime() + delay, nextToastIntent);
			}
			else {
				delay = -1;
			}
		}

		return delay;
	}

	final void showReminderIfNeeded() {

		// When toastPending is false nothing is owed, so listener callbacks and retries that
		// arrive later do nothing.
		if (toastPending && !suppressed && !blocked) {

			ChargeLevel chargeLevel = ChargeLevel.levelFromMillis(chargeManager.getRemainingTime());

			switch (chargeLevel) {

				case OUT_OF_CHARGE :
				case LOW :
					// While the VPN is starting, the control waits: it registers the VPN listener
					// once and re-enters when the starting state ends.
					if (VpnStateManager.getInstance(appContext).getRunState().isStarting()) {
						if (!listenerRegistered) {
							VpnStateManager.getInstance(appContext).addListener(vpnListener);
							listenerRegistered = true;
						}

					}
					else {
						// If the screen is off or the keyguard is shown, toastPending stays set
						// and the control waits for user presence to call it again.
						if (!ForegroundAppPoller.getInstance(appContext).isScreenOn2() || keyguardManager.inKeyguardRestrictedInputMode()) break;
						ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(appContext);
						// Without a mobile active network, the control registers the connectivity
						// listener once and retries when a mobile network becomes active.
						if (!isOnVpnNetwork()) {
							if (!connectivityListening) {
								connectivityMonitor.addListener(connectivityListener);
								connectivityListening = true;
							}

						}
						else {
							TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
							// When the call state is not idle, the control listens for call-state
							// changes once and retries after the state returns to idle.
							if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
								if (!phoneListening) {
									telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
									phoneListening = true;
								}

							}
							else {
								Set phoneNumbers;
								// The dialer package set is rebuilt only when marked dirty or not
								// built yet, and it includes resolvers for both CALL and DIAL.
								if (callListDirty || this.phoneNumbers == null) {
									this.phoneNumbers = new HashSet();
									this.phoneNumbers.addAll(queryDialerPackages(new Intent("android.intent.action.CALL", Uri.parse("tel:"))));
									this.phoneNumbers.addAll(queryDialerPackages(new Intent("android.intent.action.DIAL", Uri.parse("tel:"))));
									callListDirty = false;
									phoneNumbers = this.phoneNumbers;
								}
								else {
									phoneNumbers = this.phoneNumbers;
								}
								boolean foundMatch = false;
								// Only the current top package is checked against the dialer set.
								String whitelist[] = new String[]{ForegroundAppPoller.getTopPackage(appContext)};
								if (whitelist != null) {
									String names[] = whitelist;
									int count = names.length;
									for (int index = 0; index < count; index++) {
										String number = names[index];
										foundMatch = phoneNumbers.contains(number);
										if (foundMatch) break;
									}

								}
								if (foundMatch) {
									// With a dialer in the foreground, the reminder is deferred by
									// 60 s; toastPending stays set so the runnable can show it
									// then.
									handler.postDelayed(showToastRunnable, 60000L);
								}
								else {
									// toastPending is cleared before showing, so listener
									// callbacks that come later do nothing until a new reminder is
									// owed.
									toastPending = false;
									overlayManager.dismiss();
									// OUT_OF_CHARGE gets the dialog, and any other level reaching
									// here gets the toast.
									ReminderType reminderType = ReminderType.TOAST;
									switch (chargeLevel) {
										case OUT_OF_CHARGE :
											reminderType = ReminderType.DIALOG;
											break;
										default:
									}
									switch (reminderType) {
										case TOAST :
											// Arms the next toast alarm as a side effect. With no
											// threshold it returns -1, and the remaining charge is
											// compared against the minimum reminder time instead.
											// Example: 20 min left gives a delay of 600,000 ms,
											// while 5 min left gives -1, so 300,000 ms is
											// compared.
											long delay = scheduleNextToastDelay();
											if (delay < 0) delay = chargeManager.getRemainingTime();
											if (delay >= AppSettings.getMinReminderTime()) {
												SavingsPassWidget widget = new SavingsPassWidget(appContext);
												widget.setCustomLowOnSavingsMessage(R.string.v2_app_passes_app_pass_low_on_savings);
												widget.updateTimeLeft(chargeManager.getRemainingTime());
												widget.setOnClickListener(new WidgetClickListener(this, widget));
												OverlayManager overlay = overlayManager;
												// Shows the overlay inline: it clears the previous
												// view, puts the widget in the container, adds the
												// container to the window, restarts a 10 s hide
												// timer and then plays the show animation.
												overlay.clear();
												overlay.currentView = widget;
												overlay.container.removeAllViews();
												overlay.container.addView(widget);
												overlay.windowManager.addView(overlay.container, overlay.layoutParams);
												overlay.handler.removeCallbacks(overlay.hideRunnable);
												overlay.handler.postDelayed(overlay.hideRunnable, 10000L);
												overlay.showAnimation.reset();
												overlay.currentView.startAnimation(overlay.showAnimation);
												overlay.showing = true;
											}
											break;
										case DIALOG :
											OutOfChargeDialogActivity.start(appContext);
											// The renewal alarm marks a reminder pending after 3
											// h, so the dialog comes back only if the level is
											// still OUT_OF_CHARGE at that point.
											scheduleRenewal();
											break;
									}
								}
							}
						}
					}
					break;
				default :
					// Any other level means nothing is owed.
					toastPending = false;
					break;
			}
		}
	}

	public final void openAppActivity() {
		Intent intent = NotificationIntents.createMainIntent(appContext);
		intent.putExtra("com.opera.max.mad", 2);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		appContext.startActivity(intent);
	}

	final void unregisterConnectivity() {
		if (connectivityListening) {
			ConnectivityMonitor.getInstance(appContext).removeListener(connectivityListener);
			connectivityListening = false;
		}
	}

	/**
	 * Collects the package name of every activity that resolves the query; the list is empty when
	 * none do.
	 */
	private ArrayList queryDialerPackages(Intent query) {
		ArrayList packages = new ArrayList();
		List availablePackages = appContext.getPackageManager().queryIntentActivities(query, 0);
		if (availablePackages != null) {
			ResolveInfo info;
			for (Iterator itr = availablePackages.iterator(); itr.hasNext(); packages.add(info.activityInfo.packageName))
				info = (ResolveInfo) itr.next();

		}
		return packages;
	}

	/**
	 * Listening for no events (0) stops call-state callbacks, and the flag makes a second call do
	 * nothing.
	 */
	final void stopPhoneListening() {
		if (phoneListening) {
			((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, 0);
			phoneListening = false;
		}
	}

	enum ReminderType {
		TOAST,
		DIALOG
	}

	/**
	 * Hooks the control up to charge changes; the user coming back reaches it through the
	 * manifest's UserPresenceReceiver.
	 */
	interface ReminderHost {
	}

	/**
	 * Its only effect is to register the control with ChargeUpManager when constructed.
	 */
	static final class ReminderHostImpl implements ReminderHost {
		ReminderHostImpl(LowSavingsReminderControl control, Context context) {
			control.chargeManager.addListener(control);
		}
	}

	static final class UserPresenceCallback implements UserPresenceListener {
		final LowSavingsReminderControl control;

		UserPresenceCallback(LowSavingsReminderControl control) {
			this.control = control;
		}

		@Override
		public final void onUserPresent() {
			control.showReminderIfNeeded();
		}
	}

	/**
	 * Waits for the VPN to finish starting, then checks again.
	 */
	static final class VpnStateCallback implements VpnStateListener {
		final LowSavingsReminderControl control;

		VpnStateCallback(LowSavingsReminderControl control) {
			this.control = control;
		}

		@Override
		public final void onStateChanged() {
			VpnStateManager vpnStateManager = VpnStateManager.getInstance(control.appContext);
			// Acts only while registered and once the VPN is no longer starting. It unregisters
			// before rechecking, so a later state change cannot re-enter a second time.
			if (control.listenerRegistered && !vpnStateManager.getRunState().isStarting()) {
				vpnStateManager.removeListener(this);
				control.listenerRegistered = false;
				control.showReminderIfNeeded();
			}
		}
	}

	/**
	 * Waits for a mobile network, then checks again.
	 */
	static final class ConnectivityCallback implements NetworkChangeListener {
		final LowSavingsReminderControl control;

		ConnectivityCallback(LowSavingsReminderControl control) {
			this.control = control;
		}

		@Override
		public final void onNetworkChanged(NetworkInfo activeNetworkInfo) {
			if (control.isOnVpnNetwork()) {
				control.unregisterConnectivity();
				control.showReminderIfNeeded();
			}
		}
	}

	static final class ToastRunnable implements Runnable {
		final LowSavingsReminderControl control;

		ToastRunnable(LowSavingsReminderControl control) {
			this.control = control;
		}

		@Override
		public final void run() {
			control.showReminderIfNeeded();
		}
	}

	/**
	 * Waits for a call to end, then checks again.
	 */
	static final class PhoneStateCallback extends PhoneStateListener {
		final LowSavingsReminderControl control;

		PhoneStateCallback(LowSavingsReminderControl control) {
			this.control = control;
		}

		@Override
		public final void onCallStateChanged(int state, String phoneNumber) {
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				control.stopPhoneListening();
				control.showReminderIfNeeded();
			}
		}
	}

	/**
	 * A tap on the overlay opens the charge-up screen.
	 */
	static final class WidgetClickListener implements View.OnClickListener {
		final LowSavingsReminderControl control;
		final SavingsPassWidget widget;

		WidgetClickListener(LowSavingsReminderControl control, SavingsPassWidget widget) {
			this.control = control;
			this.widget = widget;
		}

		@Override
		public final void onClick(View view) {
			control.overlayManager.dismiss();
			control.openAppActivity();
		}
	}
}

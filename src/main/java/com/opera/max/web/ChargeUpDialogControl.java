/*
 * Decides when to launch the out-of-charge dialog activity, and re-checks that decision whenever
 * something it depends on changes. Every path funnels into showDialogIfNeeded, which asks
 * shouldShowDialog: the charge-state callback, the user-presence and reminder broadcasts, network
 * changes and the constructor. The check needs the charge level to be out of charge, no dialog
 * marked as open, no reminder in the last three hours, a lit and unlocked screen, a mobile
 * network, and the client-disconnected option unset. When it fails only on the network or on a
 * recent reminder, it arms a network listener or a one-shot alarm so the check runs again later.
 */
package com.opera.max.web;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.opera.max.ui.v2.OutOfChargeDialogActivity;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.vpn.NetworkMonitor;

public final class ChargeUpDialogControl implements ChargeUpListener {
    private static final long REMIND_INTERVAL = 10800000L; /* 3 hr */
    private static ChargeUpDialogControl instance;

    public final Context appContext;
    /**
     * Holds a SystemClock.elapsedRealtime() value, or -1 when no reminder window is active.
     * shouldShowDialog resets it to -1 whenever it does not take the blocked-while-out-of-charge
     * path.
     */
    public long lastRemindTime = -1;
    // Ensure only 1 OutOfCharge dialog is open at a time
    public boolean dialogShown = false;

    private final KeyguardManager keyguardManager;
    public final ChargeUpManager chargeUpManager;

    private final AlarmManager alarmManager;
    private final PendingIntent remindIntent;
    private final SharedPreferences prefs;

    private boolean alarmScheduled;

    private boolean connectivityListening;
    /**
     * Created in the field initializer, so it already exists when the constructor's
     * showDialogIfNeeded call may register it.
     */
    private final NetworkChangeListener networkListener = new ControlNetworkListener(this);

    public static synchronized ChargeUpDialogControl peekInstance() {
        return instance;
    }

    /**
     * Lazily creates the single instance. The receivers use peekInstance instead, so a broadcast
     * never creates it.
     */
    public static synchronized ChargeUpDialogControl getInstance(Context context) {
        if (instance == null)
            instance = new ChargeUpDialogControl(context);
        return instance;
    }

    private ChargeUpDialogControl(Context context) {
        appContext = context.getApplicationContext();
        chargeUpManager = ChargeUpManager.getInstance(appContext);
        keyguardManager = (KeyguardManager)appContext.getSystemService(Context.KEYGUARD_SERVICE);

        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // alarmManager.set with this same PendingIntent replaces any earlier reminder alarm rather
        // than adding a second one.
        remindIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, RemindReceiver.class), 0);
        prefs = appContext.getSharedPreferences("com.opera.boost.chud", Context.MODE_PRIVATE);
        lastRemindTime = prefs.getLong("last_remind_time", -1);
        // elapsedRealtime restarts from zero at boot. A stored value larger than the current clock
        // therefore came from before a reboot and cannot be compared, so it is discarded.
        if (lastRemindTime > SystemClock.elapsedRealtime())
            lastRemindTime = -1;
        dialogShown = prefs.getBoolean("dialog_shown", false);

        // Runs the full check at once, so a process started while out of charge can show the
        // dialog without waiting for a later event.
        showDialogIfNeeded();
    }

    @Override
    public final void onChargeStateChanged() {
        // Reaching out of charge clears the open-dialog flag, so a fresh dialog is allowed for
        // this episode; other levels leave the flag unchanged.
        if (ChargeLevel.levelFromMillis(chargeUpManager.getRemainingTime()) == ChargeLevel.OUT_OF_CHARGE)
            dialogShown = false;

        showDialogIfNeeded();
    }

    private boolean isVpnNetworkActive() {
        NetworkInfo networkInfo = ConnectivityMonitor.getInstance(appContext).activeNetwork;
        // Only a mobile network type counts. Wi-Fi, or no active network (null), makes this false.
        return networkInfo != null && NetworkMonitor.isMobileType(networkInfo.getType());
    }

    final void showDialogIfNeeded() {
        if (shouldShowDialog())
            OutOfChargeDialogActivity.start(appContext);
    }

    /**
     * Saves lastRemindTime (an elapsedRealtime value) and dialogShown for the next process.
     */
    public final void persist() {
        prefs.edit().putLong("last_remind_time", lastRemindTime).putBoolean("dialog_shown", dialogShown).apply();
    }

    public static class ChargeUpUserPresenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChargeUpDialogControl control = peekInstance();
            if (control != null)
                control.showDialogIfNeeded();
        }
    }

    static final class ControlNetworkListener implements NetworkChangeListener {
        final ChargeUpDialogControl control;

        ControlNetworkListener(ChargeUpDialogControl control) {
            this.control = control;
        }

        @Override
        public final void onNetworkChanged(NetworkInfo networkInfo) {
            control.showDialogIfNeeded();
        }
    }

    public final boolean shouldShowDialog() {
        boolean shouldShow;

        // Example: lastRemindTime 1,000,000 and now 5,000,000 give a gap of 4,000,000, which is
        // below 10,800,000, so the reminder is recent. A value of -1 never counts as recent.
        boolean remindedRecently = lastRemindTime != -1
            && (SystemClock.elapsedRealtime() - lastRemindTime) < REMIND_INTERVAL;

        shouldShow = !dialogShown // Don't show new dialog if existing one still open
            && !remindedRecently && ChargeLevel.levelFromMillis(chargeUpManager.getRemainingTime()) == ChargeLevel.OUT_OF_CHARGE;

        shouldShow = shouldShow && (ForegroundAppPoller.getInstance(appContext).isScreenOn2() && !keyguardManager.inKeyguardRestrictedInputMode())
                // have mobile network
            && isVpnNetworkActive()
                // server not turned off
            && !SettingsHelper.getOption(appContext, SettingKey.CLIENT_DISCONNECTED);

        // Out of charge with no dialog open, but blocked by some other condition: set up whatever
        // will trigger the next check.
        if (!shouldShow && ChargeLevel.levelFromMillis(chargeUpManager.getRemainingTime()) == ChargeLevel.OUT_OF_CHARGE
                && !dialogShown) {
            // The network listener is armed only when the network is missing and the three-hour
            // wait is not in force; if the reminder was recent, the alarm below covers the retry.
            // The flag keeps repeated calls from adding the listener twice.
            if (!isVpnNetworkActive() && !remindedRecently) {
                if (!connectivityListening) {
                    ConnectivityMonitor.getInstance(appContext).addListener(networkListener);
                    connectivityListening = true;
                }
            } else
                unregisterNetworkListener();

            if (remindedRecently) {
                if (!alarmScheduled) {
                    // Fires when the three-hour window ends; for example, lastRemindTime 1,000,000
                    // gives 11,800,000. ELAPSED_REALTIME does not wake the device, so the
                    // broadcast may arrive only once it is awake.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, lastRemindTime + REMIND_INTERVAL,
                            remindIntent);
                    alarmScheduled = true;
                }
            } else
                cancelReminder();
        } else {
            // Either the dialog is about to be shown or there is nothing to wait for. The listener
            // and alarm are torn down and the reminder window is cleared.
            unregisterNetworkListener();

            cancelReminder();
            lastRemindTime = -1;
        }
        return shouldShow;
    }

    /**
     * Guarded by connectivityListening, so it is harmless to call when nothing is registered.
     */
    public void unregisterNetworkListener() {
        if (connectivityListening) {
            ConnectivityMonitor.getInstance(appContext).removeListener(networkListener);
            connectivityListening = false;
        }
    }

    public void cancelReminder() {
        if (alarmScheduled) {
            alarmManager.cancel(remindIntent);
            alarmScheduled = false;
        }
    }

    public static class RemindReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChargeUpDialogControl control = peekInstance();
            if (control != null)
                control.showDialogIfNeeded();
        }
    }
}

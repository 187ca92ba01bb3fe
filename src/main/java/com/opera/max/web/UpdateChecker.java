/*
 * Schedules and runs version checks against the VPN server whenever the network, VPN state or a
 * setting changes and checking is allowed, through a Handler-posted Runnable that starts one
 * UpdateCheckTask at a time. The task reports back by clearing checkTask, setting lastCheckTime
 * and calling scheduleCheck or stop. When the package version cannot be read, no listeners are
 * registered and nothing triggers a check.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.IntSettingKey;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingListener;

public final class UpdateChecker implements
        SettingListener,
        LooperCallback,
        NetworkChangeListener {

    final String versionName;

    private VpnStateManager vpnState;
    AppSettings stateNotifier;
    private ConnectivityMonitor connectivity;
    /**
     * Elapsed-realtime of the last 200 response; zero until one arrives.
     */
    long lastCheckTime = 0L;
    private Handler handler = new Handler();
    private Runnable periodicCheck = new Runnable() {
        @Override
        public final void run() {
            if (checkTask == null
                    && shouldCheck()) {
                checkTask = new UpdateCheckTask(UpdateChecker.this, (byte) 0);
                checkTask.execute(new Void[0]);
            }
        }
    };
    UpdateCheckTask checkTask = null;

    static boolean updateBlocked = false;

    public UpdateChecker(Context context) {
        String version;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "0.1.0";
        }
        this.versionName = version;

        // A version equal to the fallback skips all listener wiring and leaves the collaborators
        // null.
        if (!versionName.equals("0.1.0")) {
            vpnState = VpnStateManager.getInstance(context);
            stateNotifier = AppSettings.getInstance(context);
            connectivity = ConnectivityMonitor.getInstance(context);
            vpnState.addListener(this);
            stateNotifier.addListener(this);
            connectivity.addListener(this);
        }
    }

    /**
     * Posts only when no check has succeeded yet, when delay is the daily reschedule, or when 24 h
     * have passed since the last success; any earlier post is removed first. Example: after a
     * success at T, a network change at T + 1 h is ignored because the daily check is already
     * pending.
     */
    void scheduleCheck(long delay) {
        if (lastCheckTime <= 0L ||
                delay == (24 * 60 * 60 * 1000L) ||
                SystemClock.elapsedRealtime() - lastCheckTime >= (24 * 60 * 60 * 1000L)) {
            handler.removeCallbacks(periodicCheck);
            handler.postDelayed(periodicCheck, delay);
        }
    }

    public static boolean isBlocked() {
        return updateBlocked;
    }

    /**
     * True only with a connected active network, VPN enabled and direct mode off.
     */
    final boolean shouldCheck() {
        NetworkInfo networkInfo = connectivity.activeNetwork;
        return networkInfo != null
                && networkInfo.isConnected()
                && vpnState.isEnabled()
                && !stateNotifier.getOption(SettingKey.VPN_DIRECT_MODE);
    }

    @Override
    public final void onLoop() {
        if (shouldCheck()) {
            // The 100 ms delay lets several triggers in a row collapse into one post.
            scheduleCheck(100L);
        }
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        if (shouldCheck()) {
            scheduleCheck(100L);
        }
    }

    @Override
    public final void onOptionChanged(SettingKey key, boolean value) {
        if (shouldCheck()) {
            scheduleCheck(100L);
        }
    }

    @Override
    public final void onIntOptionChanged(IntSettingKey key, int value) {
    }

    /**
     * Cancels the pending post and any running task, then unregisters from each collaborator and
     * drops it.
     */
    public final void stop() {
        handler.removeCallbacks(periodicCheck);
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }

        if (connectivity != null) {
            connectivity.removeListener(this);
            connectivity = null;
        }

        if (stateNotifier != null) {
            stateNotifier.removeListener(this);
            stateNotifier = null;
        }

        if (vpnState != null) {
            vpnState.removeListener(this);
            vpnState = null;
        }
    }

}

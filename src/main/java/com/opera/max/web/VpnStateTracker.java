/*
 * Tracks whether VPN routing is active, defined as the VPN running with direct mode off.
 * updateConfig and setDirectMode each change one input. Only when the combined value flips do they
 * tell the network state tracker and post every pending listener task.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingKey;

public final class VpnStateTracker {
    private final Context appContext;
    private boolean vpnEnabled;
    private boolean directMode;

    public VpnStateTracker(Context context, VpnRunState initialRunState) {
        this.appContext = context.getApplicationContext();
        this.vpnEnabled = initialRunState.isStarted();
        this.directMode = AppSettings.getInstance(this.appContext).getOption(SettingKey.VPN_DIRECT_MODE);
    }

    private void notifyVpnChanged() {
        NetworkStateTracker networkState = WebTrafficManager.getOrCreate(this.appContext).getNetworkState();
        if (networkState != null) {
            networkState.onVpnChanged(isVpnActive());
        }
        // Runs while the caller holds this tracker's lock, since both callers are synchronized.
        this.pendingTasks.runAll();
    }

    public final synchronized void updateConfig(VpnRunState newConfig) {
        boolean newVpnEnabled = newConfig.isStarted();
        if (newVpnEnabled != this.vpnEnabled) {
            boolean oldValue = isVpnActive();
            this.vpnEnabled = newVpnEnabled;
            // With direct mode on the VPN counts as inactive either way, so starting or stopping
            // it notifies nobody; turning direct mode off while running flips false to true and
            // notifies.
            if (oldValue != isVpnActive()) {
                notifyVpnChanged();
            }
        }
    }

    public final synchronized void setDirectMode(boolean newDirectMode) {
        if (newDirectMode != this.directMode) {
            boolean oldValue = isVpnActive();
            this.directMode = newDirectMode;
            if (oldValue != isVpnActive()) {
                notifyVpnChanged();
            }
        }
    }

    public final synchronized boolean isVpnActive() {
        return this.vpnEnabled && !this.directMode;
    }

    final PendingTaskList pendingTasks = new PendingTaskList(this);
}

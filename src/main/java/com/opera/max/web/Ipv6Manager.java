/*
 * Computes an active flag that is true only while not muted, connected and on a mobile network.
 * Connect and disconnect events come from a ConnectivityDispatcher that setMonitoringEnabled
 * starts and stops, and network changes arrive through onNetworkChanged. Every change compares
 * isActive before and after the update and posts the listeners only when it flips. The singleton
 * keeps the mute flag in shared preferences.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;

import com.opera.max.util.ConnectivityDispatcher;
import com.opera.max.util.ConnectivityListener;
import com.opera.max.vpn.NetworkMonitor;

public final class Ipv6Manager implements ConnectivityListener {
    public static Ipv6Manager instance = null;
    public final Context appContext;
    private final ConnectivityDispatcher monitor = new ConnectivityDispatcher();
    public final Ipv6ListenerRegistry listeners;
    public boolean muted;
    boolean networkAvailable;
    /**
     * Starts false, so isActive stays false until the first onConnected.
     */
    private boolean networkConnected;

    private Ipv6Manager(Context context) {
        this.listeners = new Ipv6ListenerRegistry(this);
        this.appContext = context.getApplicationContext();
        this.monitor.setListener(this);
        this.muted = this.appContext.getSharedPreferences("com.opera.max.ipv6.manager", 0).getBoolean("mute", false);
        // Seeded from the current network so the flag is right before any change arrives.
        this.networkAvailable = isNetworkUsable(ConnectivityMonitor.getInstance(context).activeNetwork);
    }

    /**
     * A missing network is never usable; otherwise the type must be a mobile one.
     */
    static boolean isNetworkUsable(NetworkInfo network) {
        return network != null && NetworkMonitor.isMobileType(network.getType());
    }

    @Override
    public final void onConnected() {
        boolean active;
        active = isActive();
        this.networkConnected = true;
        if (isActive() != active) {
            this.listeners.notifyListeners();
        }
    }

    public final void addListener(Ipv6StateListener l) {
        Ipv6ListenerRegistry registry = this.listeners;
        // Added without a lock; the notifier keeps this manager so it can read isActive when it
        // executes.
        ListenerNotifier listenerNotifier = new ListenerNotifier(registry.owner, l);
        registry.entries.add(listenerNotifier);
    }

    public final void onNetworkChanged(NetworkInfo network) {
        boolean active = isActive();
        this.networkAvailable = isNetworkUsable(network);
        if (isActive() != active) {
            this.listeners.notifyListeners();
        }
    }

    /**
     * Saved, so it lasts after a restart; listeners hear of it only if it changed isActive.
     */
    public final void setMuted(boolean muted) {
        boolean active = isActive();
        this.muted = muted;
        this.appContext.getSharedPreferences("com.opera.max.ipv6.manager", 0).edit().putBoolean("mute", muted).apply();
        if (isActive() != active) {
            this.listeners.notifyListeners();
        }
    }

    public final void setMonitoringEnabled(boolean enabled) {
        if (enabled) {
            this.monitor.start();
        } else {
            this.monitor.stop();
        }
    }

    @Override
    public final void onDisconnected() {
        boolean active;
        active = isActive();
        this.networkConnected = false;
        if (isActive() != active) {
            this.listeners.notifyListeners();
        }
    }

    public final void removeListener(Ipv6StateListener l) {
        Ipv6ListenerRegistry registry = this.listeners;
        // Cancels and removes only the first entry holding this exact listener; an unknown
        // listener is ignored.
        for (int i = 0; i < registry.entries.size(); i++) {
            ListenerNotifier notifier = (ListenerNotifier) registry.entries.get(i);
            if (notifier.listener == l) {
                notifier.cancel();
                registry.entries.remove(i);
                break;
            }
        }
    }

    public final boolean isActive() {
        // Example: unmuted, connected and on mobile gives true; muting alone then gives false.
        return (this.muted || !this.networkConnected || !this.networkAvailable) ? false : true;
    }

    /**
     * Lazy and unlocked; later calls ignore their context and reuse the first one's application
     * context.
     */
    public static Ipv6Manager getInstance(Context context) {
        if (instance == null) {
            instance = new Ipv6Manager(context);
        }
        return instance;
    }
}

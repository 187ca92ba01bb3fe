/*
 * Caches the active network and, on each connectivity broadcast, refreshes it. The new value then
 * goes to registered listeners, and after them to the VPN state, web traffic network state, IPv6
 * manager, network stats and report manager, in that order. Other classes read the cached value
 * directly; null means there is no active network.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.util.NetworkStats;
import com.opera.max.util.ReportManager;

public final class ConnectivityMonitor {
    /**
     * Volatile, so readers on other threads, such as the dialog control's network check, see the
     * value written by the receiver without locking.
     */
    public volatile NetworkInfo activeNetwork;

    static ConnectivityMonitor instance;
    final Context appContext;
    final ConnectivityListenerHub listenerHub = new ConnectivityListenerHub(this, (byte) 0);
    final ConnectivityManager connectivityManager;

    public static ConnectivityMonitor getInstance(Context context) {
        if (instance == null)
            instance = new ConnectivityMonitor(context);
        return instance;
    }

    private ConnectivityMonitor(Context context) {
        appContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeded at construction so readers have a value before the first broadcast arrives.
        activeNetwork = connectivityManager.getActiveNetworkInfo();
    }

    public void addListener(NetworkChangeListener listener) {
        listenerHub.addListener(listener);
    }

    public void removeListener(NetworkChangeListener listener) {
        listenerHub.removeListener(listener);
    }

    public static class ChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Broadcasts are ignored until some code has created the monitor. getInstance here
            // only returns that existing object.
            ConnectivityMonitor monitor = instance;
            if (monitor != null) {
                monitor = getInstance(context);
                monitor.activeNetwork = monitor.connectivityManager.getActiveNetworkInfo();
                Object[] data = {"onNetworkChanged: ", monitor.activeNetwork == null ? "deactivated" : monitor.activeNetwork};

                // Registered listeners run before the other components are told.
                monitor.listenerHub.notifyListeners();

                VpnStateManager.getInstance(monitor.appContext).getVpnState().onNetworkChanged(monitor.activeNetwork);

                WebTrafficManager manager = WebTrafficManager.getOrCreate(monitor.appContext);
                manager.getNetworkState().onNetworkChanged(monitor.activeNetwork);

                Ipv6Manager.getInstance(monitor.appContext).onNetworkChanged(monitor.activeNetwork);

                NetworkStats.initialize(monitor.appContext).onNetworkChanged(monitor.activeNetwork);
                ReportManager.getInstance(monitor.appContext)
                        .onConnectivityChanged(monitor.appContext, monitor.activeNetwork);
            }
        }
    }
}

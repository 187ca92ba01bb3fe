package com.opera.max.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Facts about the device's setup.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** True when a VPN network is set up on the device. */
    public static boolean isVpnDefined(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any VPN network counts, not only the active one.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // Capabilities can be null for a network that went away during the loop.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Process-wide store for the two DirectOption flags, loaded once from private SharedPreferences
 * and kept in memory. setOption updates memory and preferences and notifies listeners only when
 * the value actually changes. Setting DIRECT_MODE to true twice in a row therefore saves and
 * notifies once. Reads and writes synchronize on the instance, and listener callbacks arrive later
 * through each DirectDispatcher's Handler.
 */
package com.opera.max.interop.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.ui.v2.AppSettings;

public class DirectModeSettings {
    /**
     * True when AppSettings.supportsKitKat is false; read once at class initialization.
     */
    public static final boolean featureOff = !AppSettings.supportsKitKat;

    private static DirectModeSettings instance;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;
    private final DirectListenerHub listenerHub = new DirectListenerHub(this, (byte) 0);
    private boolean directMode;
    private boolean directOnFreeNetwork;

    /**
     * Only the application context is used to open preferences, and the context is not kept; an
     * unset direct.mode reads as false and direct.on.free.network as true.
     */
    private DirectModeSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.boost.vpn.config", 0);
        prefsEditor = prefs.edit();
        directMode = prefs.getBoolean("direct.mode", false);
        directOnFreeNetwork = prefs.getBoolean("direct.on.free.network", true);
    }

    public static synchronized DirectModeSettings getInstance(Context context) {
        if (instance == null) {
            instance = new DirectModeSettings(context);
        }
        return instance;
    }

    /**
     * Any option other than DIRECT_ON_FREE_NETWORK is handled as DIRECT_MODE; apply saves
     * asynchronously, and notification happens while this lock is held.
     */
    public final synchronized void setOption(DirectOption directOption, boolean flag) {
        String tag = null;
        switch (directOption) {
            default:
                assert directOption == DirectOption.DIRECT_MODE;
                if (flag != directMode) {
                    directMode = flag;
                    tag = "direct.mode";
                }
                break;

            case DIRECT_ON_FREE_NETWORK:
                if (flag != directOnFreeNetwork) {
                    directOnFreeNetwork = flag;
                    tag = "direct.on.free.network";
                }
                break;
        }

        if (tag != null) {
            DirectModeSettings.this.prefsEditor.putBoolean(tag, flag);
            DirectModeSettings.this.prefsEditor.apply();
            DirectModeSettings.this.listenerHub.notifyOptionChanged(directOption);
        }
    }

    public final void addListener(DirectListener directListener) {
        listenerHub.addListener(directListener);
    }

    public final synchronized boolean getOption(DirectOption o) {
        boolean value;
        switch (o) {
            default:
                assert o == DirectOption.DIRECT_MODE;
                value = directMode;
                break;

            case DIRECT_ON_FREE_NETWORK:
                value = directOnFreeNetwork;
                break;
        }

        return value;
    }

    public final void removeListener(DirectListener directListener) {
        listenerHub.removeListener(directListener);
    }
}

/*
 * Connects the VPN service client, an InteropListener kept in ServiceControl, to the app's
 * settings, charge-up state and application and traffic managers, all through static methods.
 * initialize stores the client, posts the connecting runnable, obtains the managers and registers
 * four listeners. Those listeners turn setting, charge, app-list and refresh events into client
 * calls. shutdown stops the interface monitor, removes the listeners, clears the client and posts
 * the terminated runnable. Most other methods forward to the client and do nothing, or return a
 * fallback, when no client is set. The listener fields are shared static state: initialize expects
 * them null, and shutdown expects them set.
 */
package com.opera.max.interop.bridge;

import android.content.Context;
import android.util.SparseArray;

import com.opera.max.interop.DataUsageInterop;
import com.opera.max.interop.InteropBase;
import com.opera.max.interop.NamedUsage;
import com.opera.max.interop.PackageUsage;
import com.opera.max.interop.RefreshListener;
import com.opera.max.interop.UpdateListener;
import com.opera.max.interop.service.ServiceControl;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.IntSettingKey;
import com.opera.max.ui.v2.NoOpSettingListener;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ChargeLevel;
import com.opera.max.web.ChargeUpListener;
import com.opera.max.web.ChargeUpManager;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateRunnables;
import com.opera.max.web.WebAppIds;
import com.opera.max.web.WebTrafficManager;

import java.util.Set;

public class InteropBridge extends InteropBase {
    /**
     * Each field holds one listener registered by initialize, and null means it is not registered;
     * the release methods null them so that a later initialize starts clean.
     */
    private static NoOpSettingListener appEventListener;
    private static ChargeUpListener chargeUpListener;
    private static UpdateListener appListener;
    private static RefreshListener stateListener;

    public static void initialize(final Context context, InteropListener interopListener) {
        ServiceControl.setClient(interopListener);

        // The state change runs later on the state manager's handler, not inside this call.
        VpnStateRunnables runnables = VpnStateManager.getInstance(context).getStateRunnables();
        runnables.handler.post(runnables.connectingRunnable);
        WebTrafficManager.initialize(context);
        // These singletons are obtained here with the context, before later code in this class
        // calls the no-argument ApplicationManager.getInstance().
        ApplicationManager.getInstance(context);
        Ipv6Manager.getInstance(context);
        // The assert states that initialize needs a prior shutdown; with assertions off, the check
        // below removes stale listeners so they are not registered twice.
        assert (appEventListener == null && chargeUpListener == null);
        if (appEventListener != null || chargeUpListener != null)
            releaseListeners(context);

        appEventListener = new NoOpSettingListener() {
            @Override
            public void onIntOptionChanged(IntSettingKey intSettingKey, int i) {
                // Only the video quality key is forwarded, and its int value goes to the client as
                // the VPN mode level.
                if (intSettingKey == IntSettingKey.VIDEO_QUALITY) {
                    setVideoQualityLevel(i);
                }
            }

            @Override
            public void onOptionChanged(SettingKey settingsKey, boolean b) {
                // Direct mode depends on this setting and on charge state (see isVpnDirectMode),
                // so the charge listener below makes the same client call.
                if (settingsKey == SettingKey.VPN_DIRECT_MODE) {
                    if (ServiceControl.getClient() != null)
                        ServiceControl.getClient().updateDirectMode();
                }
            }
        };
        chargeUpListener = new ChargeUpListener() {
            @Override
            public void onChargeStateChanged() {
                if (ServiceControl.getClient() != null)
                    ServiceControl.getClient().updateDirectMode();
            }
        };

        AppSettings.getInstance(context).addListener(appEventListener);
        ChargeUpManager.getInstance(context).addListener(chargeUpListener);
        assert (appListener == null);
        if (appListener != null) {
            unregisterAppListener();
        }
        appListener = new UpdateListener() {
            @Override
            public void onUpdate() {
                if (ServiceControl.getClient() != null)
                    ServiceControl.getClient().refreshBlockedUids();
            }
        };
        // Any change to the app list makes the client recompute its blocked uids.
        ApplicationManager.getInstance().addListener(appListener);

        assert (stateListener == null);
        if (stateListener != null) {
            unregisterStateListener();
        }
        stateListener = new RefreshListener() {
            @Override
            public void onRefresh() {
                onServiceReady();
            }
        };
        // A refresh resends the app info map, and the call right after sends it once now, so the
        // client does not wait for the first refresh.
        ApplicationManager.getInstance().addListener(stateListener);
        onServiceReady();
        // Watches for another VPN while this one runs; the monitor's native side is in the VPN
        // library, which the client has loaded by now.
        ThirdPartyVpnManager.getInstance().interfaceMonitor.start();
    }

    static void onServiceReady() {
        if (ServiceControl.getClient() != null)
            ServiceControl.getClient().sendAppInfoMap();
    }

    public static void enablePeriodicGeoIpCheck() {
        if (AppSettings.peekInstance() != null) {
            AppSettings.peekInstance().setOption(SettingKey.PERIODIC_GEOIP_CHECK_ENABLED, true);
        }
    }

    /**
     * Listeners are removed before the client is cleared. Calling this twice trips the asserts in
     * the unregister methods; with assertions off the second call only clears and reposts.
     */
    public static void shutdown(Context context) {
        ThirdPartyVpnManager.getInstance().interfaceMonitor.stop();
        unregisterStateListener();
        unregisterAppListener();
        releaseListeners(context);
        ServiceControl.setClient(null);
        VpnStateRunnables runnables = VpnStateManager.getInstance(context).getStateRunnables();
        runnables.handler.post(runnables.terminatedRunnable);
    }

    /**
     * Replays saved usage into WebTrafficManager: package entries are recorded with two byte
     * counts and named entries with three.
     */
    public static void restoreUsage(DataUsageInterop.PackageUsageCollection packageUsageCollection) {
        WebTrafficManager webTrafficManager = WebTrafficManager.getInstance();
        for (PackageUsage each : packageUsageCollection.packageUsages.values()) {
            webTrafficManager.recordCurrentAppUsage(each.getPackageName(), each.getPrimaryBytes(), each.getSecondaryBytes());
        }
        for (NamedUsage each : packageUsageCollection.namedUsages.values()) {
            webTrafficManager.recordTypedAppUsage(each.getPackageName(), each.getPrimaryBytes(), each.getExtraBytes(), each.getSecondaryBytes());
        }
    }

    public static void setServiceEnabled(boolean enabled) {
        if (ServiceControl.getClient() != null)
            ServiceControl.getClient().sendToggle(enabled);
    }

    public static void setPackageList(String[] packages) {
        ApplicationManager.getInstance().setPackages(packages);
    }

    /**
     * Returns false when no client is set; otherwise returns the client's protectSocket answer for
     * the given value.
     */
    public static boolean isAppAllowed(int uid) {
        return ServiceControl.getClient() != null && ServiceControl.getClient().protectSocket(uid);
    }

    /**
     * A null array returns null and an empty array returns an empty one. A uid of 0 or less, a uid
     * with no entry, or an entry with children maps to null. For example, {0, 10123} gives {null,
     * the entry's package name or null}.
     */
    public static String[] getPackageNames(int[] uids) {
        String[] result =null;
        if (uids != null) {
            if (uids.length == 0) {
                return new String[0];
            } else {
                result = new String[uids.length];
                for (int i = 0; i < uids.length; i++) {
                    assert uids[i] >= 0;
                    String name = null;
                    if (uids[i] > 0) {
                        AppEntry app = ApplicationManager.getInstance().findByUid(uids[i], 2);
                        if (app != null && ! app.hasChildren()) {
                            name = app.getPackageName();
                        }
                    }
                    result[i] = name;
                }
            }
        }
        return result;
    }

    /**
     * Returns -1 when no client is set.
     */
    public static int getPolicyCode(boolean success) {
        return ServiceControl.getClient() == null ? -1 : ServiceControl.getClient().getNewTunnel(success);
    }

    /**
     * Returns the entry's display name, or null when no entry matches the uid.
     */
    public static String getPackageName(int uid) {
        AppEntry app = ApplicationManager.getInstance().findByUid(uid, 2);
        return app == null ? null : app.getDisplayName();
    }

    public static void notifyVpnStateChanged (Context ctx) {
        VpnStateRunnables runnables = VpnStateManager.getInstance(ctx).getStateRunnables();
        runnables.handler.post(runnables.unsupportedRunnable);
    }

    /**
     * A null or empty name is ignored once assertions are off. Blocking goes through
     * sendNamedString, while allowPackage uses sendStringValue.
     */
    public static void blockPackage(String packageName) {
        boolean valid = packageName != null && !packageName.isEmpty();
        assert valid;
        if (valid && ServiceControl.getClient() != null) {
            ServiceControl.getClient().sendNamedString(packageName);
        }
    }

    public static void allowPackage(String packageName) {
        boolean valid = packageName != null && !packageName.isEmpty();
        assert valid;
        if (valid && ServiceControl.getClient() != null) {
            ServiceControl.getClient().sendStringValue(packageName);
        }
    }

    public static void setTurboServiceAvailable(boolean available) {
        AppSettings appSettings = AppSettings.peekInstance();
        if (appSettings != null) {
            appSettings.setOption(SettingKey.TURBO_SERVICE_AVAILABLE, available);
        }
    }

    public static void setWhitelistUids(int[] uids) {
        WebAppIds webAppIds = WebAppIds.getInstance();
        // The set is cleared and refilled under its own lock, so code that locks the same set
        // never sees a half-filled list. A null array leaves it empty, and listeners are notified
        // after the lock is released.
        synchronized (webAppIds.appIds) {
            webAppIds.appIds.clear();
            if (uids != null) {
                for (int uid : uids) {
                    webAppIds.appIds.add(uid);
                }
            }
        }
        webAppIds.listeners.notifyListeners();
    }

    public static void setCellularRestricted(boolean restricted) {
        if (ServiceControl.getClient() != null) {
            ServiceControl.getClient().sendSwitch(restricted);
        }
    }

    public static int[] getAppUids() {
        Set<Integer> uids = ApplicationManager.getInstance().getUids();
        int i = 0;
        // Copies the uid set into an array in the set's iteration order.
        int[] result = new int[uids.size()];
        for (int uid : uids) {
            result[i++] = uid;
        }
        return result;
    }

    public static SparseArray getAppInfoMap() {
        ApplicationManager am = ApplicationManager.getInstance();
        return am.getAppInfoMap();
    }

    public static boolean isVpnDirectMode(Context context) {
        // Direct mode is on when the setting is on or when the remaining charge-up time maps to an
        // out-of-charge level.
        return AppSettings.getInstance(context).getOption(SettingKey.VPN_DIRECT_MODE) ||
                ChargeLevel.levelFromMillis(ChargeUpManager.getInstance(context).getRemainingTime()).isOutOfCharge();
    }

    public static int getVideoQuality(Context context) {
        return AppSettings.getInstance(context).getIntOption(IntSettingKey.VIDEO_QUALITY);
    }

    public static void setVideoQualityLevel(int level) {
        if (ServiceControl.getClient() != null) {
            ServiceControl.getClient().updateVpnMode(level);
        }
    }

    public static void setLimit(int megaBytes) {
        assert (megaBytes >= 0);
        // Negative values are clamped with assertions off, so -5 sends 0.
        if(megaBytes < 0) {
            megaBytes = 0;

        }
        if (ServiceControl.getClient() != null) {
            ServiceControl.getClient().sendIntValue(megaBytes);
        }
    }

    public static void setSimCardId(int simCardId) {
        if (ServiceControl.getClient() != null) {
            ServiceControl.getClient().sendIntValue(simCardId);
        }
    }

    public static int getUidForPackage(String packageName) {
        // Returns 0 for a null, empty or unknown package. The entry's flags hold its Linux uid.
        int uid = 0;
        if (packageName != null && !packageName.isEmpty()) {
            AppEntry app = ApplicationManager.getInstance().getApp(packageName, 0);
            if (app != null)
                uid = app.getFlags();
        }
        return uid;
    }

    /**
     * Removes both settings and charge listeners, and the asserts expect both to be registered.
     */
    private static void releaseListeners(Context context) {
        assert (appEventListener != null);
        if (appEventListener != null) {
            AppSettings.getInstance(context).removeListener(appEventListener);
            appEventListener = null;
        }

        assert (chargeUpListener != null);
        if (chargeUpListener != null) {
            ChargeUpManager.getInstance(context).removeListener(chargeUpListener);
            chargeUpListener = null;
        }
    }

    private static void unregisterAppListener() {
        assert (appListener != null);
        if (appListener != null) {
            ApplicationManager.getInstance().removeListener(appListener);
            appListener = null;
        }
    }

    private static void unregisterStateListener() {
        assert (stateListener != null);
        if (stateListener != null) {
            ApplicationManager.getInstance().removeListener(stateListener);
            stateListener = null;
        }
    }

    public static void setDirectModeEnabled(boolean b) {
        Ipv6Manager.instance.setMuted(b);
    }

}

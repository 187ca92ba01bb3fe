/*
 * Holds the app's settings as a process-wide singleton backed by one private SharedPreferences
 * file. The constructor loads every boolean and int option into fields once. getOption and
 * getIntOption read those fields, while setOption and setIntOption update a field, persist it only
 * when the value changes, and then notify registered listeners through ListenerList. PrefBoolean
 * fields read and write the same file lazily through readBoolean and writeBoolean. Static helpers
 * supply week-based time spans.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.opera.max.web.BuildSpecificVersions;
import com.opera.max.web.CarrierType;
import com.opera.max.web.DelayedTrigger;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateRunnables;

public class AppSettings {
    public static final boolean supportsKitKat = Build.VERSION.SDK_INT >= 19; // Build.VERSION_CODES.KITKAT
    public static final boolean adblockAllowed = !BuildSpecificVersions.adblockDisabled;

    private static AppSettings instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;

    private boolean showWifiTraffic;
    private boolean vpnDirectMode;
    private boolean geoIpCheckEnabled;
    private boolean firstRunExperienceShown;
    private boolean unitsInBytes;
    private int videoQuality;
    private boolean autoStart;
    private boolean clientDisconnected;
    private int masterNotificationState;
    private boolean turboServiceAvailable;
    private final boolean firstRun;
    private long firstInstallTime;

    public final PrefBoolean dontShowVpnApprovalOnReboot = new PrefBoolean(this, "PREF_DONT_SHOW_VPN_APPROVAL_ON_REBOOT", false);
    public final PrefBoolean vpnApprovedOnClientDisconnect = new PrefBoolean(this, "PREF_VPN_APPROVED_ON_CLIENT_DISCONNECT", false);
    public final PrefBoolean muteTetheringDialog = new PrefBoolean(this, "PREF_MUTE_TETHERING_DIALOG", false);
    public final PrefBoolean showAdblockWarning = new PrefBoolean(this, "PREF_SHOW_ADBLOCK_WARNING", true);
    public final PrefBoolean hideBgDataDialog = new PrefBoolean(this, "PREF_HIDE_BG_DATA_DIALOG", false);
    public final PrefBoolean hideThirdPartyVpnDialog = new PrefBoolean(this, "PREF_HIDE_THIRD_PARTY_VPN_DIALOG", false);

    public static long getWeekMillis() {
        // 86,400,000 ms per day times 7 is 604,800,000, which still fits in an int before widening
        // to long.
        return 86400000 * 7; // 7 days
    }

    /**
     * Time left at the top of each charge level: a full week, then the 0.7 and 0.14 week marks
     * that ChargeLevel uses as the HIGH and MEDIUM bounds.
     */
    public static long getHighTimeLeft() {
        return getWeekMillis();
    }

    public static long getMediumTimeLeft() {
        // 604,800,000 times 0.7 truncates to 423,360,000 ms.
        return (long) (getWeekMillis() * 0.7);
    }

    public static long getLowTimeLeft() {
        // 604,800,000 times 0.14 gives 84,672,000 ms.
        return (long) (getWeekMillis() * 0.14);
    }

    /**
     * A low-savings reminder is shown only when the next one is at least this far away.
     */
    public static long getMinReminderTime() {
        return 60000L; // 1 minute
    }

    /**
     * Lazily creates the singleton under the class lock; later calls ignore their context
     * argument.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null)
            instance = new AppSettings(context);

        return instance;
    }

    /**
     * Returns null until getInstance has run once.
     */
    public static synchronized AppSettings peekInstance() {
        return instance;
    }

    private AppSettings(Context context) {
        super();
        // Keeps the application context, so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();

        prefs = this.context.getSharedPreferences(
                "com.opera.boost.ui.config", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The geo-IP trigger is a shared static DelayedTrigger, created here if no earlier code
        // created it.
        if (DelayedTrigger.instance == null)
            DelayedTrigger.instance = new DelayedTrigger();
        geoIpChecker = DelayedTrigger.instance;

        showWifiTraffic = prefs.getBoolean("show.wifi.traffic", false);
        vpnDirectMode = prefs.getBoolean("vpn.direct.mode", false);
        geoIpCheckEnabled = prefs.getBoolean("geo.ip.check.enabled", false);
        firstRunExperienceShown = prefs.getBoolean("first.run.experience.shown", false);
        masterNotificationState = prefs.getInt("pref.master.notification.state", 1);
        unitsInBytes = prefs.getBoolean("pref.units.in.bytes", true);
        videoQuality = prefs.getInt("pref.video.quality", 3);
        // Auto start defaults to whether the first-run experience was already shown.
        autoStart = prefs.getBoolean("auto.start", firstRunExperienceShown);
        clientDisconnected = prefs.getBoolean("client.disconnected", false);

        // Not persisted: each process starts with this set to true, and setOption only notifies
        // listeners when it changes.
        turboServiceAvailable = true;

        // Read before it is written, so firstRun reflects launches before this process. isFirstRun
        // is true only when neither this flag nor first.run.experience.shown was stored.
        boolean startedBefore = prefs.getBoolean("started.before", false);
        if(!startedBefore) {
            prefsEditor.putBoolean("started.before", true).apply();
        }
        firstRun = startedBefore || firstRunExperienceShown;

        try {
            // Stays 0 when the package lookup fails.
            firstInstallTime = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            assert(false);
        }

        // Resumes periodic geo-IP checks at startup if they were enabled.
        if (geoIpCheckEnabled)
            geoIpChecker.schedule();
    }

    private final ListenerList listeners = new ListenerList(this);

    /**
     * Used by PrefBoolean; reads straight from the preferences file, bypassing the cached option
     * fields.
     */
    final synchronized boolean readBoolean(String name, boolean value) {
        return prefs.getBoolean(name, value);
    }

    final synchronized void writeBoolean(String name, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefsEditor.putBoolean(name, value).apply();
    }

    public final void addListener(SettingListener listener) {
        listeners.addListener(listener);
    }

    public final void removeListener(SettingListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Returns the cached field, not the stored preference.
     */
    public final synchronized boolean getOption(SettingKey key) {
        switch (key) {
        case VPN_DIRECT_MODE:
            return vpnDirectMode;
        case AUTO_START:
            return autoStart;
        case CLIENT_DISCONNECTED:
            return clientDisconnected;
        case PERIODIC_GEOIP_CHECK_ENABLED:
            return geoIpCheckEnabled;
        case SHOW_WIFI_TRAFFIC:
            return showWifiTraffic;
        case FIRST_RUN_EXPERIENCE_SHOWN:
            return firstRunExperienceShown;
        case TURBO_SERVICE_AVAILABLE:
            return turboServiceAvailable;
        case UNITS_IN_BYTES:
            return unitsInBytes;
        default: break;
        }

        assert (false);
        return false;
    }

    /**
     * Returns -1 for a key without a case here.
     */
    public final synchronized int getIntOption(IntSettingKey key) {
        switch (key) {
        case MASTER_NOTIFICATION_STATE:
            return masterNotificationState;
        case VIDEO_QUALITY:
            return videoQuality;
        default: break;
        }

        return -1;
    }

    /**
     * A field is changed, written and notified only when the new value differs, so repeating the
     * same value does nothing.
     */
    public final synchronized void setOption(SettingKey key, boolean value) {
        String name = null;
        switch (key) {
        case VPN_DIRECT_MODE:
            if (value != vpnDirectMode) {
                vpnDirectMode = value;
                name = "vpn.direct.mode";

                // Pushes the new direct-mode value into the VPN state manager immediately.
                VpnStateRunnables runnables = VpnStateManager.getInstance(context).getStateRunnables();
                VpnStateManager.getDirectModeHandler(runnables.stateManager).setDirectMode(vpnDirectMode);
            }
            break;
        case AUTO_START:
            if (value != autoStart) {
                autoStart = value;
                name = "auto.start";
            }
            break;
        case CLIENT_DISCONNECTED:
            if (value != clientDisconnected) {
                clientDisconnected = value;
                name = "client.disconnected";
            }
            break;
        case PERIODIC_GEOIP_CHECK_ENABLED:
            if (value != geoIpCheckEnabled) {
                geoIpCheckEnabled = value;
                name = "geo.ip.check.enabled";

                // Enabling geo-IP checks also forces direct mode on and schedules a check, and
                // disabling them forces it off. The nested call persists and notifies
                // VPN_DIRECT_MODE before this key is written and notified below.
                if (geoIpCheckEnabled) {
                    setOption(SettingKey.VPN_DIRECT_MODE, true);
                    geoIpChecker.schedule();
                } else {
                    setOption(SettingKey.VPN_DIRECT_MODE, false);
                }
            }
            break;
        case SHOW_WIFI_TRAFFIC:
            if (value != showWifiTraffic) {
                showWifiTraffic = value;
                name = "show.wifi.traffic";
            }
            break;
        case FIRST_RUN_EXPERIENCE_SHOWN:
            if (value != firstRunExperienceShown) {
                firstRunExperienceShown = value;
                name = "first.run.experience.shown";
            }
            break;
        case UNITS_IN_BYTES:
            if (value != unitsInBytes) {
                unitsInBytes = value;
                name = "pref.units.in.bytes";
            }
            break;
        case TURBO_SERVICE_AVAILABLE:
            if (value != turboServiceAvailable) {
                turboServiceAvailable = value;
                // Only listeners hear about this change; nothing is written to preferences.
                listeners.notifyOption(key);
            }
            break;
        default:
            assert(false);
        }
        // Notifying only queues messages, so listeners run later on their handler threads and read
        // the latest field values then.
        if (name != null) {
            prefsEditor.putBoolean(name, value);
            prefsEditor.apply();
            listeners.notifyOption(key);
        }
    }

    /**
     * Uses the same change-only write-and-notify scheme as setOption, for integer options.
     */
    public final synchronized void setIntOption(IntSettingKey key, int value) {
        String name = null;
        switch (key) {
        case VIDEO_QUALITY:
            if (value != videoQuality) {
                videoQuality = value;
                name = "pref.video.quality";
            }
            break;
        case MASTER_NOTIFICATION_STATE:
            if (value != masterNotificationState) {
                masterNotificationState = value;
                name = "pref.master.notification.state";
            }
            break;
        default:
            assert(false);
        }
        if (name != null) {
            prefsEditor.putInt(name, value);
            prefsEditor.apply();
            listeners.notifyIntOption(key);
        }
    }

    public final boolean isFirstRun() {
        return !firstRun;
    }

    private final DelayedTrigger geoIpChecker;

    /**
     * This shared array is returned by getDefaultCarrierTypes whenever WiFi traffic is not shown.
     */
    private final static CarrierType[] defaultCarrierTypes = new CarrierType[] {
        CarrierType.CARRIER_CELLULAR
    };

    public final CarrierType[] getDefaultCarrierTypes() {
        // If "showing WiFi" is selected, the default carriers (data usage) is set to null.
        return getOption(SettingKey.SHOW_WIFI_TRAFFIC)
                ? null
                : defaultCarrierTypes;
    }

    public final long getFirstInstallTime() {
        return firstInstallTime;
    }
}

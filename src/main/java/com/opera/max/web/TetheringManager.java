/*
 * Tracks which kinds of tethering are active and can turn them off, reaching hidden framework
 * methods through reflection. The constructor looks up those methods and the tetherable interface
 * patterns, then computes the state. refreshTetheringState matches each tethered interface name
 * against the Wi-Fi, USB and Bluetooth patterns and builds the tetheringState bitmask. The
 * Bluetooth PAN proxy arrives later through ServiceConnectionListener, so Bluetooth support can
 * appear after construction. Tethering broadcasts and disableTethering both go through
 * notifyIfChanged, which recomputes the mask and posts the registered callbacks only when it
 * differs.
 */
package com.opera.max.web;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.util.TaskRegistry;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public final class TetheringManager {
    private static TetheringManager instance;

    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final ContentResolver contentResolver;

    public static Intent getTetheringSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Returns null when no activity on the device handles this settings component, so callers
        // must check.
        if (intent.resolveActivity(context.getPackageManager()) == null)
            return null;
        return intent;
    }

    public static void openTetheringSettings(Context context) {
        Intent tetheringIntent = getTetheringSettingsIntent(context);
        if (tetheringIntent != null) {
            try {
                // Still guarded, since the activity can disappear between the resolve check and
                // the launch.
                context.startActivity(tetheringIntent);
            } catch (ActivityNotFoundException exception) {
                exception.printStackTrace();
            }
        }
    }

    public final void addListener(TaskCallback callback) {
        // Each callback is wrapped and registered with itself as the token, so removeListener with
        // the same callback cancels it.
        listeners.add(new TaskCallbackRunner(callback));
    }

    public final void removeListener(TaskCallback callback) {
        listeners.cancelByToken(callback);
    }

    /**
     * Field initializers run before the constructor body, so this listener exists when it is
     * passed to getProfileProxy.
     */
    private final BluetoothProfile.ServiceListener serviceListener = new ServiceConnectionListener(this);

    private Object bluetoothProfile;

    public static final int WIFI_TETHERING_FLAG = 1;
    public static final int USB_TETHERING_FLAG = 2;
    public static final int BLUETOOTH_TETHERING_FLAG = 4;
    /**
     * The sign bit, kept apart from the three type bits. It marks a tethered interface that
     * matched no pattern.
     */
    public static final int UNKNOWN_TETHERING_FLAG = Integer.MIN_VALUE;

    private int tetheringState;

    private final TaskRegistry listeners = new TaskRegistry();

    private final Method getTetheredIfacesMethod;
    private final Method isWifiApEnabledMethod;
    private final Method setWifiApEnabledMethod;
    private final Method untetherMethod;
    private Method setBluetoothTetheringMethod;

    private static boolean matchesAny(String s, Pattern[] regexes) {
        // Null or empty input, and a missing pattern list, never match. A pattern that throws is
        // skipped and the next one is tried.
        if (s == null || s.isEmpty() || regexes == null || regexes.length <= 0)
            return false;
        for(Pattern r : regexes) {
            try {
                if (r.matcher(s).matches())
                    return true;
            } catch (Exception e) {
                // Skip
            }
        }
        return false;
    }

    private synchronized boolean hasTetheringType(int tetheringType) {
        // True only if every bit of tetheringType is set in the current state.
        return (tetheringState & tetheringType) == tetheringType;
    }

    private synchronized boolean canTether(int tetheringType) {
        // True when every type in the mask has the reflective methods needed to turn it off. Wi-Fi
        // needs setWifiApEnabled, USB needs untether, and Bluetooth needs untether plus the PAN
        // proxy and setBluetoothTethering. Any unknown interface makes it false, and USB is
        // refused for one manufacturer. Example: state 5 (Wi-Fi and Bluetooth) needs all four;
        // state 0 needs only getTetheredIfaces.
        return !((tetheringType & USB_TETHERING_FLAG) == USB_TETHERING_FLAG && Build.MANUFACTURER.equalsIgnoreCase("EVERCOSS"))
                && getTetheredIfacesMethod != null && ((tetheringType & WIFI_TETHERING_FLAG) == 0 || setWifiApEnabledMethod != null)
                && ((tetheringType & USB_TETHERING_FLAG) == 0 || untetherMethod != null)
                && ((tetheringType & BLUETOOTH_TETHERING_FLAG) == 0 || (untetherMethod != null && bluetoothProfile != null && setBluetoothTetheringMethod != null))
                && (tetheringType & UNKNOWN_TETHERING_FLAG) == 0;
    }

    private synchronized int getState() {
        return tetheringState;
    }

    public static synchronized TetheringManager getInstance(Context context) {
        if (instance == null)
            instance = new TetheringManager(context);

        return instance;
    }

    static synchronized TetheringManager peekInstance() {
        return instance;
    }

    private TetheringManager(Context context) {
        Context appContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        contentResolver = appContext.getContentResolver();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
            bluetoothAdapter.getProfileProxy(appContext, serviceListener, 5); // PAN profile

        // Any of these may be null on a device lacking the method, and each use checks first.
        getTetheredIfacesMethod = findMethod(connectivityManager, "getTetheredIfaces");
        isWifiApEnabledMethod = findMethod(wifiManager, "isWifiApEnabled");
        setWifiApEnabledMethod = findMethod(wifiManager, "setWifiApEnabled", WifiConfiguration.class, boolean.class);
        untetherMethod = findMethod(connectivityManager, "untether", String.class);

        // The patterns must be loaded before refreshTetheringState, which matches interfaces
        // against them.
        wifiRegexes = loadRegexes("getTetherableWifiRegexs");
        usbRegexes = loadRegexes("getTetherableUsbRegexs");
        bluetoothRegexes = loadRegexes("getTetherableBluetoothRegexs");
        refreshTetheringState();
    }

    final synchronized void onBluetoothProfileChanged(BluetoothProfile profile) {
        bluetoothProfile = profile;

        // The method is looked up only once. A disconnect clears the proxy but keeps the method,
        // and Bluetooth work then waits for a reconnect.
        if (profile != null && setBluetoothTetheringMethod == null) {
            Method setBluetoothTethering = findMethod(profile, "setBluetoothTethering", boolean.class);

            if (setBluetoothTethering != null)
                setBluetoothTetheringMethod = setBluetoothTethering;
        }
    }

    private static Method findMethod(Object object, String name, Class<?>... params) {
        if (object != null)
            try {
                // getMethod finds only public methods, including inherited ones, on the object's
                // runtime class.
                return object.getClass().getMethod(name, params);
            } catch (NoSuchMethodException ignored) {}

        return null;
    }

    public final boolean canTetherNow() {
        return canTether(getState());
    }

    private final Pattern[] wifiRegexes;
    private final Pattern[] usbRegexes;
    private final Pattern[] bluetoothRegexes;

    /**
     * Returns null when the getter is missing, returns nothing, or any pattern fails to compile,
     * so one bad pattern drops the whole list for that type.
     */
    private Pattern[] loadRegexes(String getterName) {
        Method method = findMethod(connectivityManager, getterName);
        if (method != null)
            try {
                String[] regexes = (String[])method.invoke(connectivityManager);
                if (regexes != null && regexes.length > 0) {
                    Pattern[] result = new Pattern[regexes.length];
                    for (int i = 0; i < regexes.length; ++i)
                        result[i] = Pattern.compile(regexes[i]);

                    return result;
                }
            } catch (Exception ignored) {}

        return null;
    }

    private boolean isWifiApOn() {
        if (isWifiApEnabledMethod != null) {
            try {
                return (Boolean)isWifiApEnabledMethod.invoke(wifiManager);
            } catch (Exception e) {
                // Skip
            }
        }

        return false;
    }

    private synchronized boolean refreshTetheringState() {
        int oldState = tetheringState;
        // Rebuilt from zero each time, so types that stopped tethering are cleared.
        tetheringState = 0;
        boolean detected = false;

        if (getTetheredIfacesMethod != null) {
            try {
                String[] tetherableInterfaces = (String[])getTetheredIfacesMethod.invoke(connectivityManager);

                if (tetherableInterfaces != null) {
                    for (String iface : tetherableInterfaces) {
                        // Checks run Wi-Fi, then USB, then Bluetooth, so an interface matching
                        // several lists counts only for the first. Example: one interface matching
                        // a Wi-Fi pattern and one matching a USB pattern give 1 | 2 = 3.
                        if (matchesAny(iface, wifiRegexes))
                            tetheringState |= WIFI_TETHERING_FLAG;
                        else if (matchesAny(iface, usbRegexes))
                            tetheringState |= USB_TETHERING_FLAG;
                        else if (matchesAny(iface, bluetoothRegexes))
                            tetheringState |= BLUETOOTH_TETHERING_FLAG;
                        else
                            tetheringState |= UNKNOWN_TETHERING_FLAG;
                    }
                }
                // Set even when the call returned null. In that case the state stays 0 and the
                // hotspot fallback below is skipped.
                detected = true;
            } catch (Exception ignored) {}
        }

        // Used only when the interface list could not be read at all.
        if (!detected && isWifiApOn())
            tetheringState |= WIFI_TETHERING_FLAG;

        return oldState != tetheringState;
    }

    public final synchronized boolean isTetheringEnabled() {
        // Any bit, including the unknown one, counts as enabled.
        return tetheringState != 0;
    }

    public final boolean isTetheringAvailable() {
        return AppSettings.adblockAllowed && isTetheringEnabled();
    }

    @SuppressLint("NewApi")
    public final synchronized void disableTethering() {
        // Reads the live interface list rather than the cached state.
        String[] tetherableInterfaces = null;

        if (getTetheredIfacesMethod != null)
            try {
                tetherableInterfaces = (String[])getTetheredIfacesMethod.invoke(connectivityManager);
            } catch (Exception ignored) {}

        if (tetherableInterfaces != null) {
            for (String iface : tetherableInterfaces) {
                // Each interface has its own try, so a failure on one still lets the others be
                // turned off.
                try {
                    if (matchesAny(iface, wifiRegexes)) {
                        if (setWifiApEnabledMethod != null) {
                            setWifiApEnabledMethod.invoke(wifiManager, null, false);
                            // The setting is read from Settings.Global on Android 4.2 and later,
                            // and from Settings.Secure before that. A value of 1 turns Wi-Fi back
                            // on after the hotspot is stopped; the default is 0.
                            int wifiApState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                    ? Settings.Global.getInt(contentResolver, "wifi_saved_state", 0)
                                    : Settings.Secure.getInt(contentResolver, "wifi_saved_state", 0);

                            if (wifiApState == 1)
                                wifiManager.setWifiEnabled(true);
                        }
                    } else if (matchesAny(iface, usbRegexes)) {
                        if (untetherMethod != null)
                            untetherMethod.invoke(connectivityManager, iface);
                    } else if (matchesAny(iface, bluetoothRegexes)) {
                        if (untetherMethod != null && bluetoothProfile != null && setBluetoothTetheringMethod != null) {
                            untetherMethod.invoke(connectivityManager, iface);
                            setBluetoothTetheringMethod.invoke(bluetoothProfile, false);
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Refreshes the mask so listeners hear about any type that went away. Skipped if the
            // list could not be read.
            notifyIfChanged();
        }
    }

    final void notifyIfChanged() {
        // Callbacks are posted only when the recomputed mask differs from the previous one.
        if (refreshTetheringState())
            listeners.postAll();
    }

    public static class TetheringChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TetheringManager manager = peekInstance();
            if (manager != null) {
                manager.notifyIfChanged();
            }
        }
    }

    @Override
    public final synchronized String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: state 3 gives "Tethering ENABLED: WiFi USB".
        builder.append(isTetheringEnabled() ? "Tethering ENABLED:" : "Tethering DISABLED");
        if (hasTetheringType(WIFI_TETHERING_FLAG))
            builder.append(" WiFi");
        if (hasTetheringType(USB_TETHERING_FLAG))
            builder.append(" USB");
        if (hasTetheringType(BLUETOOTH_TETHERING_FLAG))
            builder.append(" Bluetooth");
        if (hasTetheringType(UNKNOWN_TETHERING_FLAG))
            builder.append(" Unknown");
        return builder.toString();
    }

    static final class ServiceConnectionListener implements BluetoothProfile.ServiceListener {
        final TetheringManager manager;

        ServiceConnectionListener(TetheringManager manager) {
            this.manager = manager;
        }

        @Override
        public final void onServiceConnected(int profile, BluetoothProfile proxy) {
            manager.onBluetoothProfileChanged(proxy);
        }

        @Override
        public final void onServiceDisconnected(int profile) {
            // A null profile disables the Bluetooth branches of canTether and disableTethering
            // until the proxy reconnects.
            manager.onBluetoothProfileChanged(null);
        }
    }
}

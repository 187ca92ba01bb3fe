package com.opera.max.server;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ITetheringConnector;
import android.net.ITetheringEventCallback;
import android.net.TetherStatesParcel;
import android.net.TetheringCallbackStartedParcel;
import android.net.TetheringConfigurationParcel;
import android.net.TetheringInterface;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's tethering service, which the Robolectric host lacks (without it
 * every ConnectivityManager tethering call waits for the service for ever). Installed as the
 * "tethering" binder. It tells each callback that registers the interface patterns it holds and
 * the interfaces tethered now; {@link #setTethered} changes them, tells the callbacks and sends
 * the tether-state broadcast, as the platform does.
 */
public final class TetheringStandIn extends ITetheringConnector.Default {
    private static TetheringStandIn instance;

    public volatile String[] wifiRegexs = { "wlan\\d", "softap\\d" };
    public volatile String[] usbRegexs = { "rndis\\d" };
    public volatile String[] bluetoothRegexs = { "bt-pan" };
    private final List<ITetheringEventCallback> callbacks = new ArrayList<ITetheringEventCallback>();
    private String[] tethered = new String[0];

    /** Installs the service once for this class loader, before anything asks for tethering. */
    public static synchronized TetheringStandIn install() {
        if (instance == null) {
            instance = new TetheringStandIn();
            ShadowServiceManager.addBinderService("tethering", ITetheringConnector.class, instance);
        }
        return instance;
    }

    /** Tethers exactly these interfaces (none to stop tethering). */
    public void setTethered(Context context, String... interfaces) throws RemoteException {
        List<ITetheringEventCallback> told;
        synchronized (this) {
            tethered = interfaces.clone();
            told = new ArrayList<ITetheringEventCallback>(callbacks);
        }
        for (ITetheringEventCallback callback : told) {
            callback.onTetherStatesChanged(states());
        }
        // This broadcast carries no extras, unlike the platform's, which lists the available,
        // active and errored interfaces.
        context.sendBroadcast(new Intent(ConnectivityManager.ACTION_TETHER_STATE_CHANGED));
    }

    @Override
    public void registerTetheringEventCallback(ITetheringEventCallback callback, String callerPkg)
            throws RemoteException {
        synchronized (this) {
            callbacks.add(callback);
        }
        TetheringCallbackStartedParcel parcel = new TetheringCallbackStartedParcel();
        parcel.config = new TetheringConfigurationParcel();
        parcel.config.tetherableWifiRegexs = wifiRegexs;
        parcel.config.tetherableUsbRegexs = usbRegexs;
        parcel.config.tetherableBluetoothRegexs = bluetoothRegexs;
        parcel.config.legacyDhcpRanges = new String[0];
        parcel.config.provisioningApp = new String[0];
        parcel.config.provisioningAppNoUi = "";
        parcel.states = states();
        parcel.tetheredClients = new ArrayList<>();
        callback.onCallbackStarted(parcel);
    }

    @Override
    public synchronized void unregisterTetheringEventCallback(ITetheringEventCallback callback, String callerPkg) {
        callbacks.remove(callback);
    }

    private synchronized TetherStatesParcel states() {
        TetherStatesParcel states = new TetherStatesParcel();
        states.tetheredList = new TetheringInterface[tethered.length];
        for (int i = 0; i < tethered.length; i++) {
            // Every interface is reported with type 0, the Wi-Fi tethering type, even one that
            // matches the USB patterns.
            states.tetheredList[i] = new TetheringInterface(0, tethered[i]);
        }
        states.availableList = new TetheringInterface[0];
        states.localOnlyList = new TetheringInterface[0];
        states.erroredIfaceList = new TetheringInterface[0];
        states.lastErrorList = new int[0];
        return states;
    }
}

/*
 * Checks the device-state monitors the savings code reacts to: the active network, roaming,
 * tethering, IPv6, another VPN's tunnel and clock changes. Each test changes the state through
 * Robolectric's shadows or by calling a monitor's hooks directly, drains the main looper, and
 * checks both the monitor's state and how often its listeners were told. `ConnectivityMonitor` is
 * shared, so `setUp` saves the active network and `tearDown` restores it, leaving the next test on
 * the same network.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.max.server.TetheringStandIn;
import com.opera.max.vpn.NativeVPN;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private Application app;
    private ConnectivityMonitor monitor;
    private NetworkInfo before;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        monitor = ConnectivityMonitor.getInstance(app);
        // Saved before the test changes anything, so `tearDown` can put the same network back.
        before = monitor.connectivityManager.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        connect(before);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Both the detailed and the plain state follow `connected`, so a disconnected info is
        // consistent on both; the subtype is 0 and the network reports as available.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** The system's network changes and it says so. */
    private void connect(NetworkInfo info) {
        shadowOf(monitor.connectivityManager).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Drains the looper so the monitor and every listener have handled the change before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNetworkChangeReachesItsListeners() {
        final List<NetworkInfo> seen = new ArrayList<NetworkInfo>();
        NetworkChangeListener listener = new NetworkChangeListener() {
            @Override
            public void onNetworkChanged(NetworkInfo activeNetworkInfo) {
                seen.add(activeNetworkInfo);
            }
        };
        final int[] directChanges = {0};
        DirectModeController direct = new DirectModeController(app);
        direct.start(new DirectModeListener() {
            @Override
            public void onDirectModeChanged() {
                directChanges[0]++;
            }
        });
        monitor.addListener(listener);
        NetworkStateTracker states = WebTrafficManager.getOrCreate(app).getNetworkState();

        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, true);
        connect(wifi);
        assertEquals(1, seen.size());
        // The listener receives the very object set on the shadow, not a copy, and the monitor
        // keeps that same object.
        assertSame(wifi, seen.get(0));
        assertSame(wifi, monitor.activeNetwork);
        assertEquals(CarrierType.CARRIER_WIFI, states.getState().carrier);
        assertEquals(1, directChanges[0]);
        // Savings go direct on a free network; no network at all is the other reason.
        assertTrue(direct.shouldDirect());
        // The two reasons give different flags: a free network gives 2 here, no network gives 1
        // below, and mobile data gives 0.
        assertEquals(2, direct.computeFlags());

        connect(network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(CarrierType.CARRIER_CELLULAR, states.getState().carrier);
        assertEquals(0, direct.computeFlags());
        assertFalse(direct.shouldDirect());

        connect(null);
        // A lost network reaches listeners as null, the third call after wifi and mobile.
        assertNull(seen.get(2));
        assertEquals(1, direct.computeFlags());
        // No network keeps the last carrier for the traffic books.
        assertEquals(CarrierType.CARRIER_CELLULAR, states.getState().carrier);

        // After removal and stop, the wifi change below must reach neither the listener nor the
        // direct-mode controller, so both counts stay at 3.
        monitor.removeListener(listener);
        direct.stop();
        connect(wifi);
        assertEquals(3, seen.size());
        assertEquals(3, directChanges[0]);
    }

    @Test
    public void roamingIsReadFromTheServiceState() {
        // On wifi the roaming state comes from the telephony service state alone, not from the
        // network.
        connect(network(ConnectivityManager.TYPE_WIFI, true));
        RoamingMonitor roaming = RoamingMonitor.getInstance(app);
        NetworkStateTracker tracker = WebTrafficManager.getOrCreate(app).getNetworkState();
        final int[] told = {0};
        RoamingListener listener = new RoamingListener() {
            @Override
            public void onRoamingChanged() {
                told[0]++;
            }
        };
        roaming.addListener(listener);
        TelephonyManager telephony = (TelephonyManager) roaming.appContext.getSystemService(Context.TELEPHONY_SERVICE);

        ServiceState abroad = new ServiceState();
        abroad.setState(ServiceState.STATE_IN_SERVICE);
        abroad.setRoaming(true);
        // The shadow notifies registered service-state listeners; idling lets the posted work
        // update the tracker.
        shadowOf(telephony).setServiceState(abroad);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RoamingState.ROAMING_ABROAD, tracker.getState().roaming);
        assertEquals(1, told[0]);

        ServiceState home = new ServiceState();
        home.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(home);
        shadowOf(Looper.getMainLooper()).idle();
        // Going home also notifies, making the count 2 before the out-of-service step.
        assertEquals(RoamingState.ROAMING_HOME, tracker.getState().roaming);

        // Out of service nothing is known; a mobile network says itself whether it roams.
        ServiceState none = new ServiceState();
        none.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(telephony).setServiceState(none);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RoamingState.ROAMING_UNKNOWN, tracker.getState().roaming);
        assertEquals(3, told[0]);
        // With the service state unknown, a connected mobile network marked as roaming is enough
        // to report roaming abroad.
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, true);
        mobile.setRoaming(true);
        connect(mobile);
        assertEquals(RoamingState.ROAMING_ABROAD, tracker.getState().roaming);
        roaming.removeListener(listener);
    }

    @Test
    public void tetheringIsReadAndWatched() throws Exception {
        TetheringStandIn tethering = TetheringStandIn.install();
        TetheringManager manager = TetheringManager.getInstance(app);
        final int[] told = {0};
        TaskCallback listener = new TaskCallback() {
            @Override
            public void execute() {
                told[0]++;
            }
        };
        manager.addListener(listener);

        // A single "wlan0" interface reads as WiFi tethering and notifies once.
        tethering.setTethered(app, "wlan0");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isTetheringAvailable());
        assertEquals("Tethering ENABLED: WiFi", manager.toString());
        assertEquals(1, told[0]);

        // An interface of no known kind can't be turned off here.
        tethering.setTethered(app, "rndis0", "eth7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tethering ENABLED: USB Unknown", manager.toString());
        assertFalse(manager.canTetherNow());

        // Passing no interfaces ends tethering; the count of 3 shows each of the three changes
        // notified once.
        tethering.setTethered(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isTetheringAvailable());
        assertEquals(3, told[0]);
        manager.removeListener(listener);
    }

    @Test
    public void ipv6IsActiveOnlyOnAMobileNetworkAndUnmuted() {
        Ipv6Manager ipv6 = Ipv6Manager.getInstance(app);
        final List<Boolean> told = new ArrayList<Boolean>();
        Ipv6StateListener listener = new Ipv6StateListener() {
            @Override
            public void onStateChanged(boolean active) {
                told.add(active);
            }
        };
        ipv6.addListener(listener);
        // The VPN's report comes while on wifi, so IPv6 stays inactive and nothing is told.
        connect(network(ConnectivityManager.TYPE_WIFI, true));
        // What the IPv6 watch reports while the VPN runs.
        ipv6.onConnected();
        assertFalse(ipv6.isActive());

        connect(network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(ipv6.isActive());
        // Muting deactivates IPv6 even on mobile, and the choice is stored in the manager's
        // preferences under "mute".
        ipv6.setMuted(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ipv6.isActive());
        assertTrue(ipv6.appContext.getSharedPreferences("com.opera.max.ipv6.manager", 0).getBoolean("mute", false));
        ipv6.setMuted(false);
        shadowOf(Looper.getMainLooper()).idle();
        ipv6.onDisconnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ipv6.isActive());
        // One entry per change: on at mobile, off at mute, on at unmute, off at disconnect; the
        // wifi connect added none.
        assertEquals("[true, false, true, false]", told.toString());
        ipv6.removeListener(listener);
    }

    @Test
    public void anotherVpnIsSeenByItsTunnelInterface() throws Exception {
        // `Class.forName` initializes `NativeVPN` before the interface monitor starts.
        Class.forName(NativeVPN.class.getName());
        ThirdPartyVpnManager manager = ThirdPartyVpnManager.getInstance();
        ThirdPartyVpnManager.InterfaceMonitor interfaces = manager.interfaceMonitor;
        Field field = ThirdPartyVpnManager.InterfaceMonitor.class.getDeclaredField("interfaceNames");
        Method added = ThirdPartyVpnManager.InterfaceMonitor.class.getDeclaredMethod("onNewInterface", String.class);
        Method deleted = ThirdPartyVpnManager.InterfaceMonitor.class.getDeclaredMethod("onInterfaceDeleted", String.class);
        // The field and methods are private, so access is granted before reading or invoking them.
        field.setAccessible(true);
        added.setAccessible(true);
        deleted.setAccessible(true);
        // The monitor first reports the interfaces there are, loopback among them, then keeps
        // watching until its wake byte comes.
        interfaces.start();
        Thread monitor = ReflectionHelpers.getField(interfaces, "monitorThread");
        // Gives the monitor thread time to report the existing interfaces and settle into
        // watching.
        Thread.sleep(1500);
        assertTrue(monitor.isAlive());
        interfaces.stop();
        // The thread is already dead right after `stop` returns, so `stop` waits for it to end.
        assertFalse(monitor.isAlive());
        Set<String> names = (Set<String>) field.get(interfaces);
        assertTrue(names.contains("lo"));
        // Iterates a copy, so deletions made through the monitor do not change the set being
        // walked.
        for (String name : new ArrayList<String>(names)) {
            deleted.invoke(interfaces, name);
        }
        // Drains the notifications from clearing the interfaces before the listener is added, so
        // they are not counted.
        shadowOf(Looper.getMainLooper()).idle();
        final int[] told = {0};
        ThirdPartyVpnListener listener = new ThirdPartyVpnListener() {
            @Override
            public void onThirdPartyVpnChanged() {
                told[0]++;
            }
        };
        manager.addListener(listener);

        // This VPN's own tunnel is one interface; a second one is another VPN's.
        added.invoke(interfaces, "tun0");
        // A single tunnel is taken as this VPN's own, so no other VPN is active.
        assertFalse(manager.isActive());
        added.invoke(interfaces, "tun1");
        assertTrue(manager.isActive());
        deleted.invoke(interfaces, "tun1");
        assertTrue(manager.isActive());
        deleted.invoke(interfaces, "tun0");
        assertFalse(manager.isActive());
        // Listener calls are delivered on the main looper, so they are counted only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told[0]);
        manager.removeListener(listener);
    }

    @Test
    public void clockChangesReachTheirListeners() {
        final List<Integer> masks = new ArrayList<Integer>();
        IndexedTask listener = new IndexedTask() {
            @Override
            public void process(int index) {
                masks.add(index);
            }
        };
        TimeManager.getInstance().addListener(listener);
        // Three distinct broadcasts, one per kind of clock change, sent in this order.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TimeManager.getInstance().removeListener(listener);
        // Each broadcast reaches the listener as its own call, with a distinct single-bit value
        // (1, 2, 4), in the order sent.
        assertEquals("[1, 2, 4]", masks.toString());
    }
}

package com.opera.max.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.server.StandInServer;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnRunState;
import com.opera.max.web.VpnStateListener;
import com.opera.max.web.VpnStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/**
 * Savings on and off through the VPN client: the state manager asks for the VPN service, the
 * client runs the native loop (the stand-in in stubs/jni) and tells the app what it sees. The
 * host gives no tunnel, so the run picks the service without one through
 * VpnApprovalChecker.enabled, as the app's own choice of service class does.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnClientTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void hostWithoutTunnel() {
        // The flag is static and shared across tests. @After puts it back for every other test
        // class.
        VpnApprovalChecker.enabled = true;
    }

    @After
    public void hostWithTunnel() {
        VpnApprovalChecker.enabled = false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for what the loop thread does. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop thread is real. Each 10 ms the main looper is idled so the loop's posts get
        // handled; this fails after 5 s.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** The next service the app asked the system to start. */
    public static Intent startedService(Application app, Class<?> service) {
        // Drains started services until one matches. Intents for other services are consumed along
        // the way.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The user turns savings on; the system starts the service the app asks for. */
    public static ServiceController<NativeVPNRunnerService> turnOn(Application app) {
        VpnStateManager.getInstance(app).start();
        idle();
        Intent intent = startedService(app, NativeVPNRunnerService.class);
        // Flags 0 and start id 1, as the system would pass on the first start.
        ServiceController<NativeVPNRunnerService> service = Robolectric.buildService(NativeVPNRunnerService.class, intent).create().startCommand(0, 1);
        idle();
        assertEquals(VpnRunState.STARTED, VpnStateManager.getInstance(app).getRunState());
        return service;
    }

    /** The service stops itself once the client is told to stop; the system then destroys it. */
    public static void destroyWhenStopped(ServiceController<NativeVPNRunnerService> service) {
        idle();
        // The service must have stopped itself; destroying it is the system's part.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        idle();
    }

    /**
     * The next activity started through a context that an app singleton kept, maybe from an
     * earlier test (each test has its own instrumentation, which records what is started).
     */
    public static Intent startedActivity(Context context) {
        // The singleton's context may come from an earlier test, whose instrumentation
        // shadowOf(app) does not see. So the context's own main thread is read.
        ActivityThread thread = ReflectionHelpers.getField(((ContextWrapper) context).getBaseContext(), "mMainThread");
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(thread.getInstrumentation()), "getNextStartedActivity");
    }

    boolean turbo() {
        return AppSettings.getInstance(app).getOption(SettingKey.TURBO_SERVICE_AVAILABLE);
    }

    void connect(NetworkInfo network) {
        // A null network means disconnected. The broadcast is what makes the app notice the
        // change.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void savingsOnConnectsThroughTheClientAndItsLoopAndOffStopsIt() throws Exception {
        StandInServer.start().reset();
        VpnStateManager vpn = VpnStateManager.getInstance(app);
        // Held in an array so the lambda can count.
        final int[] told = {0};
        VpnStateListener listener = () -> told[0]++;
        vpn.addListener(listener);

        ServiceController<NativeVPNRunnerService> service = turnOn(app);
        assertTrue(vpn.isEnabled());
        assertTrue(vpn.isVpnActive());
        assertEquals(1, told[0]);

        // The network drops and comes back: the client tells its loop, which tries the server again.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connect(null);
        // A dropped network turns the turbo option off; it comes back once the loop reaches the
        // server again.
        await(() -> !turbo());
        connect(network);
        await(this::turbo);

        vpn.stop();
        // Stopping is asynchronous: STOPPING lasts until the service is destroyed.
        assertEquals(VpnRunState.STOPPING, vpn.getRunState());
        destroyWhenStopped(service);
        assertEquals(VpnRunState.STOPPED, vpn.getRunState());
        assertFalse(vpn.isEnabled());
        assertFalse(vpn.isVpnActive());
        // Two notices in all: one on start and one on stop.
        assertEquals(2, told[0]);
        vpn.removeListener(listener);
    }

    static ByteBuffer message(int tag, int length) {
        // Native byte order, as the native side reads the message. The fixed length makes array()
        // compare the whole message.
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.nativeOrder());
        buffer.put((byte) tag);
        return buffer;
    }

    @Test
    public void controlMessagesCarryTheirTagAndFieldsInNativeOrder() {
        // 13 bytes = 1 tag + 4 count + 2 × 4 uids.
        assertArrayEquals(message(0, 13).putInt(2).putInt(10130).putInt(10131).array(), NativeVPN.encodeUidList(new int[] {10130, 10131}));
        // An empty list still carries its count of 0, so 5 bytes.
        assertArrayEquals(message(0, 5).putInt(0).array(), NativeVPN.encodeUidList(new int[0]));
        assertArrayEquals(message(1, 2).put((byte) 1).array(), NativeVPN.encodeFlagMessage(true));
        // Strings are length-prefixed with no terminator: 1 + 4 + 3 = 8 bytes.
        assertArrayEquals(message(2, 8).putInt(3).put("a.b".getBytes()).array(), NativeVPN.encodeStringValue("a.b"));
        assertArrayEquals(message(3, 5).putInt(310260).array(), NativeVPN.encodeIntMessage(310260));
        assertArrayEquals(message(4, 2).put((byte) 0).array(), NativeVPN.encodeToggle(false));
        assertArrayEquals(message(5, 2).put((byte) 1).array(), NativeVPN.encodeSwitch(true));
        assertArrayEquals(message(6, 16).putInt(3).put("a.b".getBytes()).putInt(1).putInt(10130).array(),
                NativeVPN.encodeStringWithUids("a.b", new int[] {10130}));
        SparseArray<String> apps = new SparseArray<String>();
        apps.put(10131, "c");
        apps.put(10130, "a.b");
        // SparseArray keeps keys sorted, so 10130 comes before 10131 despite insertion order. 1 +
        // 4 + (4 + 4 + 3) + (4 + 4 + 1) = 25 bytes.
        assertArrayEquals(message(7, 25).putInt(2).putInt(10130).putInt(3).put("a.b".getBytes()).putInt(10131).putInt(1).put((byte) 'c').array(),
                NativeVPN.encodeStringMap(apps));
        assertArrayEquals(message(8, 2).put((byte) 0).array(), NativeVPN.encodeFlagValue(false));
        assertArrayEquals(message(9, 8).putInt(3).put("a.b".getBytes()).array(), NativeVPN.encodeNamedString("a.b"));
        assertArrayEquals(message(10, 5).putInt(2).array(), NativeVPN.encodeIdMessage(2));
        // 1 + 4 + 4 = 9 bytes.
        assertArrayEquals(message(11, 9).putInt(4).put("/log".getBytes()).array(), NativeVPN.encodeStringMessage("/log"));
    }
}

/*
 * Drives BoostUIService under Robolectric through the events that turn savings on and off. These
 * are boot and package-replace broadcasts, the client-disconnected option, the VPN approval,
 * tethering and another app's VPN appearing. The helpers create the service from the intent that
 * startIfAutoStart requested, start the VPN service the app asked for, and feed interface changes
 * to the third-party VPN monitor by reflection. Each settings change is followed by
 * VpnClientTest.idle, so posted work runs before the checks. VpnApprovalChecker.enabled is a
 * static flag shared by all tests, so it is reset after each one.
 */
package com.opera.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.opera.max.crashhandler.CrashSenderService$OnAlarmReceive;
import com.opera.max.server.TetheringStandIn;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.MainActivity;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;
import com.opera.max.util.FlurryPeriodicReportService$OnAlarmReceive;
import com.opera.max.vpn.NativeVPNRunnerService;
import com.opera.max.vpn.VpnClientTest;
import com.opera.max.web.ConnectionStarter;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnRunState;
import com.opera.max.web.VpnStateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The background service: started on boot when auto-start is on, it keeps savings on while the
 * user has not disconnected, no approval is missing and tethering is off.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostUIServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void hostWithTunnel() {
        // Leaving the flag set would make the next test use NativeVPNRunnerService and skip the
        // approval check.
        VpnApprovalChecker.enabled = false;
    }

    void setOption(SettingKey key, boolean value) {
        // Idling right after the change lets whatever the change posted run before the caller
        // asserts anything.
        AppSettings.getInstance(app).setOption(key, value);
        VpnClientTest.idle();
    }

    /** What the alarms set now will start. */
    Set<String> alarmTargets() {
        // Collects the class names of the components that the scheduled alarms will start.
        // Repeated targets fold into one entry.
        Set<String> targets = new HashSet<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return targets;
    }

    /** Savings go on: the system starts the VPN service the app asks for. */
    public static ServiceController<NativeVPNRunnerService> vpnStarted(Application app) {
        // startedService gives the intent the app asked the system to start. Creating the service
        // from it is the system's part. The helper fails unless the run state then reads STARTED.
        Intent intent = VpnClientTest.startedService(app, NativeVPNRunnerService.class);
        ServiceController<NativeVPNRunnerService> service = Robolectric.buildService(NativeVPNRunnerService.class, intent).create();
        VpnClientTest.idle();
        assertEquals(VpnRunState.STARTED, VpnStateManager.getInstance(app).getRunState());
        return service;
    }

    /** Auto-start on; the service as BoostUIService.startIfAutoStart asks for it. */
    public static ServiceController<BoostUIService> uiService(Application app) {
        TetheringStandIn.install();
        AppSettings.getInstance(app).setOption(SettingKey.AUTO_START, true);
        // startIfAutoStart only requests the start. The next lines create the service from that
        // request and deliver one start command with flags 0 and start id 1.
        BoostUIService.startIfAutoStart(app);
        Intent intent = VpnClientTest.startedService(app, BoostUIService.class);
        ServiceController<BoostUIService> service = Robolectric.buildService(BoostUIService.class, intent).create().startCommand(0, 1);
        VpnClientTest.idle();
        return service;
    }

    @Test
    public void aBootStartsTheServiceOnlyWithAutoStartAndAPackageReplaceRearmsTheQueueCheck() {
        // With auto-start off, a boot must start nothing.
        setOption(SettingKey.AUTO_START, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        VpnClientTest.idle();
        assertNull(VpnClientTest.startedService(app, BoostUIService.class));

        setOption(SettingKey.AUTO_START, true);
        setOption(SettingKey.CLIENT_DISCONNECTED, false);
        AppSettings.getInstance(app).dontShowVpnApprovalOnReboot.setValue(false);
        ShadowVpnService.setPrepareResult(new Intent()); // the approval is gone after the reboot
        // This boot must raise the boot counter by exactly one.
        int boot = ConnectionStarter.getBootNumber(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        VpnClientTest.idle();
        assertNotNull(VpnClientTest.startedService(app, BoostUIService.class));
        assertEquals(boot + 1, ConnectionStarter.getBootNumber(app));
        // The lost approval, with the reboot dialog not suppressed, makes the boot also open the
        // main screen. It must carry the extra "com.opera.max.mad" set to 4; the 0 passed is only
        // the default when the extra is missing.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(4, main.getIntExtra("com.opera.max.mad", 0));

        // Still waiting for a place on the server: not started, and a new version of the app
        // re-arms the daily queue check.
        app.getSharedPreferences("com.opera.boost.frs", 0).edit().putInt("capacity.server.queue.position", 9).commit();
        // With the stored queue position of 9, the same boot starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        VpnClientTest.idle();
        assertNull(VpnClientTest.startedService(app, BoostUIService.class));
        // The checker alarm is cancelled first, so the following check shows that the
        // package-replace broadcast itself scheduled it again.
        app.getSystemService(AlarmManager.class).cancel(ServerCapacity.getCheckerPendingIntent(app));
        assertFalse(alarmTargets().contains(ServerCapacity.ServerCapacityCheckerService.class.getName()));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        VpnClientTest.idle();
        assertTrue(alarmTargets().contains(ServerCapacity.ServerCapacityCheckerService.class.getName()));
        // Clears the stored queue position so later tests in the same process do not see it.
        app.getSharedPreferences("com.opera.boost.frs", 0).edit().clear().commit();
    }

    @Test
    public void theServiceKeepsSavingsOnOnlyWhileTheUserIsConnectedAndTheApprovalHolds() {
        // With the flag set, approval is never required and NativeVPNRunnerService is the service
        // started, so only the disconnected option decides.
        VpnApprovalChecker.enabled = true;
        setOption(SettingKey.CLIENT_DISCONNECTED, true);
        ServiceController<BoostUIService> ui = uiService(app);
        VpnStateManager vpn = VpnStateManager.getInstance(app);
        // The option was set to disconnected before the service came up, so savings stay off.
        assertFalse(vpn.isEnabled());
        // Among its parts: the notification holder, the crash upload and the periodic report.
        assertNotNull(VpnClientTest.startedService(app, NotificationControlService.class));
        // Starting the service schedules alarms for the crash-upload receiver and the
        // periodic-report receiver.
        assertTrue(alarmTargets().contains(CrashSenderService$OnAlarmReceive.class.getName()));
        assertTrue(alarmTargets().contains(FlurryPeriodicReportService$OnAlarmReceive.class.getName()));

        setOption(SettingKey.CLIENT_DISCONNECTED, false);
        // Clearing the option alone makes the running service ask for the VPN service. vpnStarted
        // fails unless the state reaches STARTED.
        ServiceController<NativeVPNRunnerService> client = vpnStarted(app);
        assertTrue(vpn.isEnabled());

        setOption(SettingKey.CLIENT_DISCONNECTED, true);
        // Once disconnected and destroyed, the manager must report STOPPED and not enabled.
        VpnClientTest.destroyWhenStopped(client);
        assertEquals(VpnRunState.STOPPED, vpn.getRunState());
        assertFalse(vpn.isEnabled());

        // Without the approval, savings stay off.
        VpnApprovalChecker.enabled = false;
        // A non-null prepare result makes VpnService.prepare return an intent. getApprovalIntent
        // is then non-null, so approval is required and clearing the option leaves savings off.
        ShadowVpnService.setPrepareResult(new Intent());
        setOption(SettingKey.CLIENT_DISCONNECTED, false);
        assertFalse(vpn.isEnabled());
        assertEquals(VpnRunState.STOPPED, vpn.getRunState());
        // Ends this test's service instance before the next test creates its own.
        ui.destroy();
    }

    @Test
    public void tetheringTurnedOnStopsSavingsAndTurnedOffStartsThemAgain() throws Exception {
        VpnApprovalChecker.enabled = true;
        setOption(SettingKey.CLIENT_DISCONNECTED, false);
        ServiceController<BoostUIService> ui = uiService(app);
        ServiceController<NativeVPNRunnerService> client = vpnStarted(app);
        VpnStateManager vpn = VpnStateManager.getInstance(app);

        // Reporting a tethered interface must stop savings, so the VPN service is torn down and
        // the state reads STOPPED.
        TetheringStandIn.install().setTethered(app, "wlan0");
        VpnClientTest.destroyWhenStopped(client);
        assertEquals(VpnRunState.STOPPED, vpn.getRunState());
        assertFalse(vpn.isEnabled());

        // Reporting no tethered interfaces must start savings again, which vpnStarted checks.
        TetheringStandIn.install().setTethered(app);
        VpnClientTest.idle();
        client = vpnStarted(app);
        ui.destroy();
        // Stopping and waiting leaves no running VPN for later tests.
        vpn.stop();
        VpnClientTest.destroyWhenStopped(client);
    }

    /** The interface monitor reports interfaces that came or went, as its native side does. */
    static void report(String change, String... names) {
        // The change string names the monitor callback ("onNewInterface" or "onInterfaceDeleted").
        // It is called by reflection once per name, in the order given.
        for (String name : names) {
            ReflectionHelpers.callInstanceMethod(ThirdPartyVpnManager.getInstance().interfaceMonitor, change,
                    ClassParameter.from(String.class, name));
        }
        VpnClientTest.idle();
    }

    @Test
    public void anotherVpnTakingOverOpensItsDialogOrOnlyItsToastOnceTheUserHidTheDialog() {
        VpnApprovalChecker.enabled = true;
        setOption(SettingKey.CLIENT_DISCONNECTED, false);
        ServiceController<BoostUIService> ui = uiService(app);
        ServiceController<NativeVPNRunnerService> client = vpnStarted(app);
        // Drains every activity started so far, so the next one read is the one the interface
        // change opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // This VPN's tunnel, then another app's.
        report("onNewInterface", "tun0", "tun1");
        // A second tunnel interface while this VPN runs opens DialogThirdPartyVpnActivated.
        assertEquals(DialogThirdPartyVpnActivated.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        report("onInterfaceDeleted", "tun1", "tun0");
        // Advancing the main looper by 15 minutes lets delayed work posted after the removal run
        // before the next round.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);

        AppSettings.getInstance(app).hideThirdPartyVpnDialog.setValue(true);
        // With the dialog hidden, the same change opens no activity and only shows a toast.
        report("onNewInterface", "tun0", "tun1");
        assertNull(shadowOf(app).getNextStartedActivity());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.v2_toast_text);
        // The toast uses a custom view, so its text is read from v2_toast_text.
        assertEquals(app.getString(R.string.v2_third_party_vpn_toast_message), toast.getText().toString());
        report("onInterfaceDeleted", "tun1", "tun0");
        // Set back to false so the hidden-dialog choice does not carry into later tests.
        AppSettings.getInstance(app).hideThirdPartyVpnDialog.setValue(false);
        ui.destroy();
        VpnStateManager.getInstance(app).stop();
        VpnClientTest.destroyWhenStopped(client);
    }
}

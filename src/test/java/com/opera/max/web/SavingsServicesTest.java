/*
 * Drives the savings VPN through the app's services under Robolectric: a refused consent, usage
 * and blocked-traffic reports from the client's native callbacks, shutdown replies, SIM updates,
 * the server update check and the geo-IP block. Tests that need the VPN approved set
 * VpnApprovalChecker.enabled, and the @After method clears it. Each test that turns the client on
 * ends with VpnClientTest.destroyWhenStopped after savings have been stopped. Totals and settings
 * read from shared singletons are compared against values taken before the test acts, or restored
 * at its end.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import com.opera.max.BoostUIService;
import com.opera.max.BoostUIServiceTest;
import com.opera.max.interop.service.ServiceControl;
import com.opera.max.server.StandInServer;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingKey;

import com.opera.max.ui.v2.AppBlockedDialogActivity;
import com.opera.max.ui.v2.ForceUpdateActivity;
import com.opera.max.ui.v2.MainActivity;
import com.opera.max.util.TimeRange;
import com.opera.max.vpn.NativeVPN;
import com.opera.max.vpn.NativeVPNRunnerService;
import com.opera.max.vpn.VpnClientTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Savings as the app's services see them: the VPN consent, what the client reports while savings
 * are on, and the services that act on the running VPN.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsServicesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void hostWithTunnel() {
        // Clears the static approval flag so the next test starts with it off, whether or not this
        // one set it.
        VpnApprovalChecker.enabled = false;
    }

    @Test
    public void aRefusedConsentLeavesSavingsOff() {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // A non-null prepare result means the start has to go through an activity that asks the
        // user, which is why the run state stays STARTING until an answer is fed in.
        ShadowVpnService.setPrepareResult(consent); // the system asks the user
        VpnStateManager vpn = VpnStateManager.getInstance(app);
        vpn.start();
        VpnClientTest.idle();
        assertEquals(VpnRunState.STARTING, vpn.getRunState());

        // The activity VpnStateManager started from its own context is rebuilt with that intent,
        // so its setup runs the consent request checked next.
        Intent started = VpnClientTest.startedActivity(vpn.context);
        Activity activity = Robolectric.buildActivity(VpnStateManager$StartVPNServiceActivity.class, started).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), asked.intent.getAction());
        // Feeding back RESULT_CANCELED stands for the user's refusal; the activity then has to
        // finish, the state has to reach STOPPED, savings have to be disabled and no service may
        // have started.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        VpnClientTest.idle();

        assertTrue(activity.isFinishing());
        assertEquals(VpnRunState.STOPPED, vpn.getRunState());
        assertFalse(vpn.isEnabled());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void usageReportedByTheClientLandsInTheTrafficStoreAndBlockedTrafficIsShown() throws Exception {
        // Queries below use the uid that ApplicationManager returns, while the native reports give
        // the Linux uid 10130.
        int player = TrafficStoreTest.installApp(app, "org.example.player", 10130);
        WebTrafficManager store = WebTrafficManager.getOrCreate(app);
        // A baseline is taken first because the store is shared across tests; only differences
        // from it are asserted.
        TrafficCounter before = store.requestApplicationUsage(TimeRange.today(), TrafficSelector.forUid(player, null), null).detach();
        VpnApprovalChecker.enabled = true;
        ServiceController<NativeVPNRunnerService> service = VpnClientTest.turnOn(app);

        // The loop thread reports 1000 bytes in and 100 out, then 3000 in and 300 out of 5000
        // original bytes, for the app's uid.
        Thread loop = new Thread(() -> NativeVPN.updateDataUsage(new long[] {10130, 1000, 100, (1L << 32) | 10130, 3000, 300, 5000}));
        // The report runs on its own thread and is joined before idling, so the update it queues
        // is on the looper when VpnClientTest.idle runs.
        loop.start();
        loop.join();
        VpnClientTest.idle();
        TrafficCounter after = store.requestApplicationUsage(TimeRange.today(), TrafficSelector.forUid(player, null), null).detach();
        // Received adds both reports, 1000 + 3000 = 4000, and overhead 100 + 300 = 400; the 2000
        // excess equals 5000 original bytes less the 3000 received in the second group.
        assertEquals(4000, after.getReceived() - before.getReceived());
        assertEquals(400, after.getOverhead() - before.getOverhead());
        assertEquals(2000, after.getExcessSent() - before.getExcessSent());

        // Blocked traffic of the app in front brings up the blocked-app dialog. The app asks the
        // activity manager it got first which app is in front.
        ApplicationManager apps = ApplicationManager.getInstance(app);
        apps.getApp("org.example.player", 3).setBlocked(true);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("org.example.player", "org.example.player.Main");
        // Reflection reaches the exact ActivityManager instance the poller holds, so setting tasks
        // on its shadow makes the player the top task.
        Field field = ForegroundAppPoller.class.getDeclaredField("activityManager");
        field.setAccessible(true);
        ActivityManager activities = (ActivityManager) field.get(ForegroundAppPoller.getInstance(app));
        shadowOf(activities).setTasks(Arrays.asList(top));
        // A blocked notice for uid 10130 while the player is on top has to start
        // AppBlockedDialogActivity from ApplicationManager's context.
        loop = new Thread(() -> NativeVPN.notifyBlocked(new int[] {10130}));
        loop.start();
        loop.join();
        VpnClientTest.idle();
        assertEquals(AppBlockedDialogActivity.class.getName(), VpnClientTest.startedActivity(apps.appContext).getComponent().getClassName());
        // The task list and the blocked flag are put back because the poller and
        // ApplicationManager outlive this test.
        shadowOf(activities).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
        apps.getApp("org.example.player", 3).setBlocked(false);

        VpnStateManager.getInstance(app).stop();
        VpnClientTest.destroyWhenStopped(service);
    }

    @Test
    public void shutdownAnswersOnceSavingsHaveStoppedOrAfterTenSeconds() throws Exception {
        VpnApprovalChecker.enabled = true;
        // Binds directly to a fresh ShutdownService; each request uses what = 1 and a replyTo
        // whose handler records only arg1.
        Messenger shutdown = new Messenger(Robolectric.buildService(ShutdownService.class).create().get().onBind(new Intent()));
        List<Integer> replies = new ArrayList<Integer>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.arg1)));
        // Two rounds with the same reply handler: in the first the client is destroyed as soon as
        // it stops, in the second ten seconds of looper time pass first, giving replies [0, -1].
        for (boolean stops : new boolean[] {true, false}) {
            ServiceController<NativeVPNRunnerService> service = VpnClientTest.turnOn(app);
            Message request = Message.obtain(null, 1);
            request.replyTo = replyTo;
            shutdown.send(request);
            VpnClientTest.idle();
            // The request moves savings to STOPPING at once, but no reply is sent until the client
            // has stopped or the wait runs out.
            assertEquals(VpnRunState.STOPPING, VpnStateManager.getInstance(app).getRunState());
            if (!stops) {
                // Advancing ten seconds while the client is still alive lets the time limit answer
                // first, with -1.
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            }
            VpnClientTest.destroyWhenStopped(service);
        }
        assertEquals(Arrays.asList(0, -1), replies);
    }

    @Test
    public void aNewSimCardIsPassedToTheClientOnceItIsReady() throws Exception {
        // With savings off the broadcast must not start SimCardUpdateService.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        VpnClientTest.idle();
        assertNull(VpnClientTest.startedService(app, SimCardUpdateService.class)); // savings are off

        VpnApprovalChecker.enabled = true;
        ServiceController<NativeVPNRunnerService> client = VpnClientTest.turnOn(app);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        VpnClientTest.idle();
        Intent intent = VpnClientTest.startedService(app, SimCardUpdateService.class);
        // The service is built with the intent that was actually started, then driven by hand
        // through startCommand.
        ServiceController<SimCardUpdateService> service = Robolectric.buildService(SimCardUpdateService.class, intent).create();
        ShadowTelephonyManager telephony = shadowOf(service.get().getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_NOT_READY);
        // While the SIM is NOT_READY the command leaves the service running instead of stopping
        // it.
        service.startCommand(0, 1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("310260");
        // Once the SIM is READY with an operator set, three seconds of main-looper time are enough
        // for the service to stop itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // What the client's loop holds, as the diagnostics ask it.
        File diagnostics = new File(app.getCacheDir(), "vpn-diagnostics.txt");
        // Deleting the file first means the wait on exists can only be met by the client's new
        // write.
        diagnostics.delete();
        ServiceControl.getClient().writeDiagnostics(diagnostics.getPath());
        VpnClientTest.await(diagnostics::exists);
        // The diagnostics text must contain the operator given above as an int_value line, which
        // shows it reached the client's loop.
        assertTrue(new String(Files.readAllBytes(diagnostics.toPath())).contains("int_value=310260\n"));
        VpnStateManager.getInstance(app).stop();
        VpnClientTest.destroyWhenStopped(client);
    }

    /**
     * The update check of the running UI service asks http://<cluster host>/clientupdate/... on
     * HTTP's own port, where the stand-in answers too.
     */
    @Test
    public void theUpdateCheckAsksTheServerAndABlockedVersionOpensTheUpdateScreenFromTheMainScreen() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        // Writes capacity.server.allowed to the com.opera.boost.frs preferences before the UI
        // service is created.
        app.getSharedPreferences("com.opera.boost.frs", 0).edit().putBoolean("capacity.server.allowed", true).commit();
        AppSettings settings = AppSettings.getInstance(app);
        settings.setOption(SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        settings.setOption(SettingKey.CLIENT_DISCONNECTED, false);
        VpnApprovalChecker.enabled = true;
        ServiceController<BoostUIService> ui = BoostUIServiceTest.uiService(app);
        ServiceController<NativeVPNRunnerService> client = BoostUIServiceTest.vpnStarted(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // backgroundWorker is read by reflection; its lastCheckTime shows a check ran and its
        // versionName gives the path that was asked.
        UpdateChecker checker = ReflectionHelpers.getField(ui.get(), "backgroundWorker");
        try {
            // Gives the UI service's posted work 100 ms of looper time, then waits on the real
            // clock for the first check to finish.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            VpnClientTest.await(() -> checker.lastCheckTime > 0);
            // Exactly one request is expected, a HEAD for /clientupdate/ followed by the version
            // name.
            assertEquals(Arrays.asList("HEAD /clientupdate/" + checker.versionName), server.requests);

            // A day later the server blocks this version: savings go direct, checks stop and the
            // main screen opens the update screen.
            server.blockedVersions.add(checker.versionName);
            // A day of looper time brings the next check, which now meets a blocked version.
            ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
            VpnClientTest.await(UpdateChecker::isBlocked);
            assertTrue(settings.getOption(SettingKey.VPN_DIRECT_MODE));
            assertNull(checker.stateNotifier);
            List<String> opened = new ArrayList<String>();
            // Drains every activity started from the main screen, so the update screen is found
            // wherever it falls in the order.
            for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
                opened.add(next.getComponent().getClassName());
            }
            assertTrue(opened.toString(), opened.contains(ForceUpdateActivity.class.getName()));
        } finally {
            // Clean-up runs even if an assertion failed: the activity and UI service go first,
            // then savings are stopped, and the static updateBlocked flag and both settings are
            // reset because they outlive the test.
            main.pause().stop().destroy();
            ui.destroy();
            VpnStateManager.getInstance(app).stop();
            VpnClientTest.destroyWhenStopped(client);
            UpdateChecker.updateBlocked = false;
            settings.setOption(SettingKey.VPN_DIRECT_MODE, false);
            settings.setOption(SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, false);
        }
    }

    @Test
    public void aGeoIpBlockGoesDirectUntilTheServerAnswersItsPing() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        server.geoBlocked = true;
        AppSettings settings = AppSettings.getInstance(app);
        VpnApprovalChecker.enabled = true;
        ServiceController<NativeVPNRunnerService> client = VpnClientTest.turnOn(app);
        // The native callback is called straight from the test thread, and direct mode is set by
        // the time it returns.
        NativeVPN.notifyGeoIpBlocked(); // what the client's loop reports
        assertTrue(settings.getOption(SettingKey.VPN_DIRECT_MODE));
        DelayedTrigger trigger = DelayedTrigger.instance;
        // Waits until the server has had one ping and DelayedTrigger's task is posted on its
        // handler, meaning the next ping is scheduled.
        VpnClientTest.await(() -> server.requests.size() == 1 && trigger.handler.hasCallbacks(trigger.task));
        assertTrue(settings.getOption(SettingKey.PERIODIC_GEOIP_CHECK_ENABLED));

        // Pinged again a day later, the server answers: savings leave direct mode.
        server.geoBlocked = false;
        // A day of looper time runs the posted task, which pings again and now gets an answer.
        ShadowLooper.idleMainLooper(1, TimeUnit.DAYS);
        VpnClientTest.await(() -> !settings.getOption(SettingKey.PERIODIC_GEOIP_CHECK_ENABLED));
        assertFalse(settings.getOption(SettingKey.VPN_DIRECT_MODE));
        // Exactly two pings reach the server, one when the block is reported and one a day later.
        assertEquals(Arrays.asList("GET http://localhost/ping", "GET http://localhost/ping"), server.requests);
        VpnStateManager.getInstance(app).stop();
        VpnClientTest.destroyWhenStopped(client);
    }
}

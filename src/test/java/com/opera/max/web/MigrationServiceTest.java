/*
 * Checks that a bound MigrationService answers a request from an installed peer package by
 * stopping savings and replying with a content Uri to a zip of the app's data. The test starts the
 * UI service and the VPN client, installs a peer package under uid 10999, and routes binds to
 * ShutdownService to a real instance's binder. It sends one request from an unknown uid and one
 * from the peer's uid. It then pumps the main looper, destroying each service that was asked to
 * stop, until a reply arrives, and reads the zip's entry names through the content resolver.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.opera.max.BoostUIService;
import com.opera.max.BoostUIServiceTest;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.vpn.NativeVPNRunnerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MigrationServiceTest {
    @After
    public void hostWithTunnel() {
        // Clears the static approval flag the test turned on, so later tests in the same JVM start
        // with it off.
        VpnApprovalChecker.enabled = false;
    }

    /** Savings are on, as the app has them: the UI service runs and keeps the VPN on. */
    @Test
    public void thePeerAppsRequestStopsSavingsAndIsAnsweredWithAReadableUriToTheExportedData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VpnApprovalChecker.enabled = true;
        AppSettings.getInstance(app).setOption(SettingKey.CLIENT_DISCONNECTED, false);
        ServiceController<BoostUIService> ui = BoostUIServiceTest.uiService(app);
        ServiceController<NativeVPNRunnerService> client = BoostUIServiceTest.vpnStarted(app);
        PackageInfo peer = new PackageInfo();
        // The peer's package name must come from MigrationPackages.PACKAGE_NAMES, and its uid
        // 10999 is the calling uid given to the accepted request below.
        peer.packageName = MigrationPackages.PACKAGE_NAMES[0];
        peer.applicationInfo = new ApplicationInfo();
        peer.applicationInfo.packageName = peer.packageName;
        peer.applicationInfo.uid = 10999;
        shadowOf(app.getPackageManager()).installPackage(peer);
        // A preferences file is written and committed so its XML exists on disk; the last
        // assertion looks for it among the exported zip entries.
        app.getSharedPreferences("migration.test", 0).edit().putString("kept", "value").commit();
        // The system connects MigrationService's bind to the app's ShutdownService.
        ShutdownService shutdown = Robolectric.buildService(ShutdownService.class).create().get();
        // Any bind made with this intent now gets the binder of the ShutdownService created just
        // above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ShutdownService.class),
                new ComponentName(app, ShutdownService.class), shutdown.onBind(null));

        Messenger service = new Messenger(Robolectric.buildService(MigrationService.class).create().get().onBind(new Intent()));
        List<Message> replies = new ArrayList<>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m))));
        // This first request comes from uid 10998, which belongs to no installed package; since
        // both requests share one replyTo and only one reply is counted, it gets no answer.
        Message stranger = Message.obtain(null, 1);
        stranger.replyTo = replyTo;
        ShadowBinder.setCallingUid(10998);
        service.send(stranger);
        Message request = Message.obtain(null, 1);
        request.replyTo = replyTo;
        ShadowBinder.setCallingUid(10999);
        service.send(request);
        // Polls for up to ten seconds of wall time, sleeping 20 ms a round, because the reply only
        // comes after stop steps that this loop has to drive by idling the looper and destroying
        // services.
        for (long end = System.currentTimeMillis() + 10000; replies.isEmpty(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The system destroys the services that were asked to stop.
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null && stopped.getComponent().getClassName().equals(BoostUIService.class.getName())) {
                ui.destroy();
            }
            // Destroys the client once it has stopped itself; the run-state check keeps it from
            // being destroyed again after the state has reached STOPPED.
            if (shadowOf(client.get()).isStoppedBySelf() && VpnStateManager.getInstance(app).getRunState() != VpnRunState.STOPPED) {
                client.destroy();
            }
        }

        assertEquals(VpnRunState.STOPPED, VpnStateManager.getInstance(app).getRunState());
        assertEquals(1, replies.size());
        assertEquals(1, replies.get(0).what);
        // arg1 of 0 is the same result that ShutdownService replies with once savings have
        // stopped.
        assertEquals(0, replies.get(0).arg1);
        Uri uri = (Uri) replies.get(0).obj;
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        List<String> entries = new ArrayList<>();
        // The Uri is opened through the app's content resolver and read as a zip stream; only
        // entry names are collected, not their contents.
        try (InputStream in = app.getContentResolver().openInputStream(uri); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.contains("shared_prefs/migration.test.xml"));
    }
}

/*
 * Follows the preinstall discovery notification through several simulated weeks. A boot broadcast
 * starts the discovery service, and each unlock broadcast after the clock moves on lets it check
 * elapsed use and mobile bytes received. The first notification needs both a week and enough new
 * mobile traffic: 1 MiB more than at start is not enough, 6 MiB more is. Later notifications wait
 * a further week each, and the third one ends discovery: the service stops and the next boot does
 * not start it.
 */
package com.opera.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreinstallDiscoveryTest {
    private static final int MIB = 1024 * 1024;

    private Intent startedDiscoveryService(Application app) {
        // Drains started services until it reaches the discovery service, discarding the others.
        // Returns null when the service was not started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(PreinstallDiscovery.DiscoveryService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void userPresent(Application app, Duration after) {
        // The main looper's clock moves on before the unlock broadcast and is idled after it, so
        // the receiver's work runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterAWeekOfUseAndFiveMegabytesOnMobileTheNotificationShowsThreeTimesAtMost() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The active network is a connected mobile one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // 1 MiB received before the service starts is the baseline that later amounts are compared
        // against.
        ShadowTrafficStats.setMobileRxBytes(MIB);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot only requests the service; it is created here from that request and given one
        // start command.
        Robolectric.buildService(PreinstallDiscovery.DiscoveryService.class, startedDiscoveryService(app)).create().startCommand(0, 1);

        // A week of use, but only 1 MiB more on mobile: no notification yet.
        ShadowTrafficStats.setMobileRxBytes(2 * MIB);
        // Seven days have passed but only 1 MiB more than the baseline, so nothing is posted under
        // id 9.
        userPresent(app, Duration.ofDays(7));
        assertNull(shadowOf(nm).getNotification(9));

        ShadowTrafficStats.setMobileRxBytes(7 * MIB);
        // 7 MiB is 6 MiB over the 1 MiB baseline, so the first notification now appears. It opens
        // the app as the launcher would.
        userPresent(app, Duration.ofMinutes(5));
        Notification notification = shadowOf(nm).getNotification(9);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.v2_preinstall_discovery_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().hasCategory(Intent.CATEGORY_LAUNCHER));

        // The next one waits another week of use; the third one turns discovery off for good.
        nm.cancel(9);
        // Six days after the first notification is too soon for the second.
        userPresent(app, Duration.ofDays(6));
        assertNull(shadowOf(nm).getNotification(9));
        // The seventh day brings the second notification.
        userPresent(app, Duration.ofDays(1));
        assertNotNull(shadowOf(nm).getNotification(9));
        // A further week brings the third. The "nn" counter reaches 3 and the service stops
        // itself.
        userPresent(app, Duration.ofDays(7));
        assertEquals(3, app.getSharedPreferences("preinstall.discovery", 0).getInt("nn", 0));
        assertEquals(PreinstallDiscovery.DiscoveryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // With the counter at 3, a new boot starts no discovery service.
        assertNull(startedDiscoveryService(app));
    }
}

/*
 * Measures how NetworkStats counts time on each network type. Network changes come through
 * AppHost.networkChanged, and ACTION_SHUTDOWN makes it save network.stats, which shutdownAndRead
 * parses. A first shutdown gives a baseline, so only time added during the test is compared. The
 * timing comes from real sleeps, so the bounds are loose.
 */
package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.opera.max.web.ConnectivityMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Time on each network type is counted across network changes and saved at shutdown. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatsTest {
    /** Shuts the app down and reads back the saved state: {state, since} and the open sample. */
    private static long[][] shutdownAndRead(Application app) throws Exception {
        // The shutdown broadcast makes NetworkStats write network.stats, and idling delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        List<String> lines = Files.readAllLines(app.getFileStreamPath("network.stats").toPath(), StandardCharsets.UTF_8);
        // The first line holds the state and its start time, and the last line holds the open
        // sample, all as comma-separated longs. For example, a first line "1,5000" becomes {1,
        // 5000}.
        String[] state = lines.get(0).split(",");
        String[] sample = lines.get(lines.size() - 1).split(",");
        long[] times = new long[sample.length];
        for (int i = 0; i < sample.length; i++) {
            times[i] = Long.parseLong(sample[i]);
        }
        return new long[][] { { Long.parseLong(state[0]), Long.parseLong(state[1]) }, times };
    }

    @Test
    public void timeIsCountedPerNetworkTypeAcrossChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As the background service's start does.
        ConnectivityMonitor.getInstance(app);
        NetworkStats.initialize(app);
        // Baseline totals, so time counted before this test is subtracted out.
        long[] before = shutdownAndRead(app)[1];

        AppHost.networkChanged(app, ConnectivityManager.TYPE_WIFI);
        // About 200 ms on Wi-Fi and 1000 ms on cellular, so the expected Wi-Fi time falls between
        // the two.
        Thread.sleep(200);
        AppHost.networkChanged(app, ConnectivityManager.TYPE_MOBILE);
        Thread.sleep(1000);
        // Taken just before the network is lost, so the saved start of the no-network state must
        // be at or after it.
        long lost = TimeRange.now();
        AppHost.networkChanged(app, -1);
        long[][] after = shutdownAndRead(app);

        // Saved fields: cellular, no network, extra, period end, Wi-Fi.
        long wifi = after[1][4] - before[4];
        long cellular = after[1][0] - before[0];
        long none = after[1][1] - before[1];
        assertTrue("wifi " + wifi, wifi >= 200 && wifi < cellular);
        assertTrue("cellular " + cellular, cellular >= 1000);
        // Only the short gap before the shutdown passes with no network, so under 200 ms is
        // expected.
        assertTrue("none " + none, none < 200);
        // The period-end field must equal TimeUtils.periodEnd of the moment the network was lost.
        assertEquals(TimeUtils.periodEnd(lost), after[1][3]);
        assertEquals(NetworkType.NO_NETWORK.ordinal(), after[0][0]);
        assertTrue(after[0][1] >= lost);
    }
}

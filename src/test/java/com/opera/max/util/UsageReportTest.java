package com.opera.max.util;

import static com.opera.max.util.AppHost.DAY;
import static com.opera.max.util.AppHost.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.opera.max.server.StandInServer;
import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.CarrierType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The daily usage report: the app restarts with two closed slots saved; when a network comes up
 * the slot with stored usage is posted to the server (encrypted, Base64) and the empty one is
 * dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {
    @Test
    public void closedSlotsAreSentOnceANetworkIsUpAndEmptyOnesAreDropped() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        BoostConfig.init(app);
        // The install referrer the system hands over (it also sets up the preinstall handler).
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dshop%2Cb"));
        // 13 days back and 9 h into that slot, so the records land in one closed slot.
        long time = TimeRange.slotStart(TimeRange.now()) - 13 * DAY + 9 * HOUR;
        // Two cellular and two Wi-Fi records, all in the same slot.
        AppHost.feedHistory(app, time,
                AppHost.record(app, CarrierType.CARRIER_CELLULAR, 3, 1000, 3000, 10),
                AppHost.record(app, CarrierType.CARRIER_CELLULAR, 1, 200, 800, 10),
                AppHost.record(app, CarrierType.CARRIER_WIFI, 3, 5000, 6000, 10),
                AppHost.record(app, CarrierType.CARRIER_WIFI, 1, 70, 90, 10));
        long slot = TimeRange.slotStart(time);
        // Saved at the last shutdown: the slot then current, and the day before still pending.
        AppHost.writeFile(app, "cached.reports", slot + "\n" + (slot - DAY) + "\n");
        AppHost.newProcess();
        ReportManager manager = ReportManager.getInstance(app);
        // Both saved slots are read back as pending when the manager starts.
        assertEquals(2, manager.pendingReports.size());

        // -1 means no network, so nothing is sent and both slots stay pending.
        AppHost.networkChanged(app, -1);
        assertFalse(manager.sending);
        assertEquals(2, manager.pendingReports.size());
        AppHost.networkChanged(app, ConnectivityManager.TYPE_WIFI);
        // Wi-Fi starts the send on another thread. This waits up to 5 s until nothing is sending
        // or pending.
        for (int i = 0; i < 100 && (manager.sending || !manager.pendingReports.isEmpty()); i++) {
            Thread.sleep(50);
        }
        assertTrue(manager.pendingReports.isEmpty());
        // One POST only: the slot without stored usage is dropped without a request.
        assertEquals(Arrays.asList("POST http://localhost/clientside_stats?ver=1"), server.requests);

        String[] lines = AppHost.decrypt(server.reports.get(0)).split("\n");
        // Client id, slot, device, SIM operator, install referrer, platform.
        String[] header = lines[0].split(",", -1);
        // The slot is sent as whole days since the epoch, e.g. slot 19813 × DAY is sent as
        // "19813".
        assertEquals(Arrays.asList(BoostConfig.getInstance().clientId, String.valueOf(slot / DAY),
                Build.MANUFACTURER + " " + Build.PRODUCT, "utm_source%3Dshop%2Cb", "android"),
                Arrays.asList(header[0], header[1], header[2], header[4], header[5]));
        assertEquals(6, header.length);
        String pkg = app.getPackageName();
        // One line per record, in the order fed. The third field is 0 for cellular and 1 for
        // Wi-Fi; records fed with 1 instead of 3 carry only the first count.
        assertEquals(Arrays.asList(pkg + ",0,0,1000,3000", pkg + ",1,0,200", pkg + ",0,1,5000,6000", pkg + ",1,1,70"),
                Arrays.asList(lines).subList(1, lines.length));
    }
}

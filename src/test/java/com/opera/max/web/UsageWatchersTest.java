/*
 * Tests for the store's usage watchers, run under Robolectric. Each test seeds or reads the store,
 * then either records usage or sets the device's mobile byte counters. It then waits until the
 * asynchronous storage work shows the change, and checks the difference against an exact byte
 * count. Tests share singletons and the store, so they compare before and after values rather than
 * absolute ones.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.opera.max.util.TimeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The watchers on the traffic store: the all-time savings monitor, the adjuster that books mobile
 * bytes nobody claimed, the transfer tracker and the data plan's period.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageWatchersTest {
    /** Storage work runs on its own thread and reports back through the main looper. */
    static void await(Callable<Boolean> done) throws Exception {
        // Each round advances the main looper by 100 ms of virtual time and sleeps 50 ms of real
        // time, so the storage thread can post its results; after 100 rounds the assertion below
        // fails.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void theStatsMonitorReportsSavingsAsTheVpnRecordsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChargeUpTest.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        WebStatsMonitor monitor = WebStatsMonitor.getInstance(app);
        monitor.start(); // as BoostUIService.onCreate; once per process
        final int[] told = {0};
        StatsCallback callback = new StatsCallback() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        };
        monitor.addCallback(callback);
        await(() -> monitor.sessionHandle.isReady()); // seeded from the store
        TrafficCounter before = monitor.getStats();
        // Seeding may already have fired callbacks, so the count is cleared and the wait below
        // reacts only to the new record.
        told[0] = 0;

        // The VPN's named usage: 1000 bytes used for 5000 bytes of content, 100 sent.
        WebTrafficManager.getOrCreate(app).recordTypedAppUsage(app.getPackageName(), 1000, 5000, 100);
        await(() -> told[0] > 0);
        TrafficCounter after = monitor.getStats();
        // Excess is content minus used: 5000 - 1000 = 4000.
        assertEquals(4000, after.getExcessSent() - before.getExcessSent());
        // Received with overhead adds the sent bytes to the used ones: 1000 + 100 = 1100.
        assertEquals(1100, after.getReceivedWithOverhead() - before.getReceivedWithOverhead());
        monitor.removeCallback(callback);
    }

    @Test
    public void mobileBytesNobodyClaimedAreBookedUnattributed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final WebTrafficManager traffic = WebTrafficManager.getOrCreate(app);
        TrafficAdjuster adjuster = TrafficAdjuster.getInstance(app);
        // Uid -1 on cellular is the slice the adjuster books into when no app claims the bytes.
        final TrafficSelector unattributed = TrafficSelector.forUid(-1, new CarrierType[] {CarrierType.CARRIER_CELLULAR});
        final TimeRange day = TimeRange.today();
        final TrafficCounter before = traffic.requestApplicationUsage(day, unattributed, null).detach(); // also drains the queue
        TrafficCounter counted = adjuster.session.detach();
        // The counters are set so that the adjuster's unexplained surplus is exactly 5000 received
        // and 700 sent, on top of what it has already counted since its start.
        ShadowTrafficStats.setMobileRxBytes((int) (adjuster.startRx + counted.getReceived() + 5000));
        ShadowTrafficStats.setMobileTxBytes((int) (adjuster.startTx + counted.getOverhead() + 700));

        adjuster.scheduleAdjust(RoamingState2.ROAMING_NO); // what the per-uid poll asks after a mobile poll
        // The wait re-reads the store until the booked bytes show up there.
        await(() -> traffic.requestApplicationUsage(day, unattributed, null).detach().getReceived() > before.getReceived());
        TrafficCounter after = traffic.requestApplicationUsage(day, unattributed, null).detach();
        assertEquals(5000, after.getReceived() - before.getReceived());
        assertEquals(700, after.getOverhead() - before.getOverhead());
        // The adjuster's own session grows by the same 5000 bytes it booked.
        assertEquals(5000, adjuster.session.detach().getReceived() - counted.getReceived());
    }

    @Test
    public void transfersSurviveARestartAndThePlanPeriodStartsOnTheBillingDay() {
        Application app = RuntimeEnvironment.getApplication();
        Map transfers = new HashMap();
        List entries = new ArrayList();
        entries.add(new RangeEntry(5000, 6000, new TrafficRecord(31, CarrierType.CARRIER_WIFI, RoamingState.ROAMING_HOME, false, 0, 1, 1, 0), true));
        entries.add(new RangeEntry(4000, 4500, new TrafficRecord(32, CarrierType.CARRIER_CELLULAR, RoamingState.ROAMING_HOME, false, 0, 1, 1, 0), true));
        // Both entries sit under the key 4000, which the restarted tracker is expected to report
        // as its first transfer time.
        transfers.put(4000L, entries);
        new AppsTransferTracker(app).recordTransfers(transfers);

        // A second tracker for the same app reads back what the first one stored, which stands in
        // for a restart.
        AppsTransferTracker restarted = new AppsTransferTracker(app);
        assertTrue(restarted.isTransferred(31) && restarted.isTransferred(32));
        assertFalse(restarted.isTransferred(33));
        assertEquals(4000, restarted.getFirstTransferTime());
        // No billing day is set, so the period runs from the first of the month.
        assertEquals(TimeRange.getCurrentMonthStart(), DataPlanCycle.getInstance(app).getCurrentPeriodStart());
    }
}

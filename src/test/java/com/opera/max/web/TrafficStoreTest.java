/*
 * Drives WebTrafficManager, TrafficDatabase, RangePlanner and the counter and record types
 * directly. Helpers install an app and read back totals per app and carrier and along the
 * timeline, and minus turns before and after snapshots into deltas. The tests cover read-back of
 * recorded usage, the maintenance alarm's flush to the database and its daily schedule, the debug
 * generator, and the arithmetic of counters, range planning, entry merging, the schema upgrade,
 * stored states and active days.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.opera.max.R;
import com.opera.max.boostdb.TrafficDatabase;
import com.opera.max.ui.v2.debug.TrafficGeneratorActivity;
import com.opera.max.ui.v2.debug.TrafficSpec;
import com.opera.max.util.TimeRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The traffic store: what is recorded comes back per app, per day and per month, cellular and
 * Wi-Fi apart, and the daily alarm writes the pending records to the database. Singletons live for
 * the whole JVM, so each check compares the totals before and after its own records.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficStoreTest {
    /**
     * Short aliases for the two carrier types used in every selector below.
     */
    static final CarrierType CELL = CarrierType.CARRIER_CELLULAR, WIFI = CarrierType.CARRIER_WIFI;

    static NetworkInfo network(int type) {
        // A connected, available NetworkInfo of the given type with subtype 0, as
        // recordNetworkUsage takes it.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** The manager's package receiver may belong to the test that created it: refresh as on PACKAGE_ADDED. */
    static int installApp(Application app, String packageName, int linuxUid) {
        // The package is registered with the shadow package manager under the given Linux uid.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = linuxUid;
        shadowOf(app.getPackageManager()).installPackage(info);
        ApplicationManager.getInstance(app).refresh();
        // Callers query the store with the uid returned here, while recordNetworkUsage is given
        // the Linux uid.
        return ApplicationManager.getInstance(app).getApp(packageName, 3).getUid();
    }

    /** Received and upload bytes of each app on each carrier. */
    static long[] perApp(WebTrafficManager manager, TimeRange range, int... apps) {
        // Four slots per app in argument order: cellular received, cellular overhead, Wi-Fi
        // received, Wi-Fi overhead; two apps give eight values.
        long[] bytes = new long[apps.length * 4];
        int i = 0;
        for (int app : apps) {
            for (CarrierType carrier : new CarrierType[] {CELL, WIFI}) {
                TrafficSample sample = manager.requestUsage(range, TrafficSelector.forHosts(new CarrierType[] {carrier}), null).find(app);
                // A missing sample counts as 0, so an app with no traffic on a carrier still fills
                // its two slots.
                bytes[i++] = sample == null ? 0 : sample.getReceived();
                bytes[i++] = sample == null ? 0 : sample.getOverhead();
            }
        }
        return bytes;
    }

    static long timelineBytes(WebTrafficManager manager, TimeRange range, TrafficSelector selector) {
        Map entries = new HashMap();
        // Total usage is exported into a map of lists of RangeEntry; every entry must start inside
        // the range, and their received bytes are summed.
        manager.requestTotalUsage(range, selector, null).exportTo(entries, new ArrayList());
        long received = 0;
        for (Object list : entries.values()) {
            for (Object entry : (List) list) {
                assertTrue(range.contains(((RangeEntry) entry).start));
                received += ((RangeEntry) entry).filter.getReceived();
            }
        }
        return received;
    }

    static long[] minus(long[] after, long[] before) {
        long[] delta = new long[after.length];
        // Element-wise difference sized by after; before must be at least as long.
        for (int i = 0; i < after.length; i++) delta[i] = after[i] - before[i];
        return delta;
    }

    @Test
    public void twoAppsAreReadBackPerAppPerDayAndPerMonthWithCellularAndWifiApart() {
        Application app = RuntimeEnvironment.getApplication();
        int reader = installApp(app, "org.example.reader", 10077);
        int own = ApplicationManager.getInstance(app).getApp(app.getPackageName(), 3).getUid();
        WebTrafficManager manager = WebTrafficManager.getOrCreate(app);
        TimeRange day = TimeRange.today(), month = TimeRange.currentMonth();
        TrafficSelector readerWifi = TrafficSelector.forUid(reader, new CarrierType[] {WIFI});
        // Baselines for every figure checked below, since records from earlier tests stay in the
        // shared manager.
        long[] dayBefore = perApp(manager, day, own, reader), monthBefore = perApp(manager, month, own, reader);
        long rangeBefore = manager.requestApplicationUsage(month, TrafficSelector.forUid(reader, null), null).detach().total();
        long timelineBefore = timelineBytes(manager, day, readerWifi);

        // What the per-uid poll books while savings are off.
        manager.recordNetworkUsage(app.getApplicationInfo().uid, network(ConnectivityManager.TYPE_MOBILE), RoamingState2.ROAMING_NO, 1000, 100);
        // The reader, Linux uid 10077, gets 2000/200 on cellular and 4000/400 on Wi-Fi.
        manager.recordNetworkUsage(10077, network(ConnectivityManager.TYPE_MOBILE), RoamingState2.ROAMING_NO, 2000, 200);
        manager.recordNetworkUsage(10077, network(ConnectivityManager.TYPE_WIFI), RoamingState2.ROAMING_NO, 4000, 400);

        // own cellular, own Wi-Fi, reader cellular, reader Wi-Fi
        long[] expected = {1000, 100, 0, 0, 2000, 200, 4000, 400};
        // Arrays are compared as strings so a failure prints every slot.
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(minus(perApp(manager, day, own, reader), dayBefore)));
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(minus(perApp(manager, month, own, reader), monthBefore)));
        // Both carriers count toward the total: (2000 + 200) + (4000 + 400) = 6600.
        assertEquals(2200 + 4400, manager.requestApplicationUsage(month, TrafficSelector.forUid(reader, null), null).detach().total() - rangeBefore);
        // The Wi-Fi selector leaves only the reader's 4000 received bytes on the timeline.
        assertEquals(4000, timelineBytes(manager, day, readerWifi) - timelineBefore);
        assertEquals(1, manager.requestHistory(day, readerWifi, null).detach());
        assertTrue(manager.isAnyUidRestricted(new int[] {reader}));
    }

    @Test
    public void theDailyAlarmWritesThePendingRecordsToTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int reader = installApp(app, "org.example.reader", 10077);
        WebTrafficManager manager = WebTrafficManager.getOrCreate(app);
        // appContext is read by reflection so this TrafficDatabase is built on the same context as
        // the manager's.
        Field field = WebTrafficManager.class.getDeclaredField("appContext");
        field.setAccessible(true);
        TrafficDatabase database = new TrafficDatabase((Context) field.get(manager));
        database.open();
        TimeRange day = TimeRange.today();
        TrafficSelector readerWifi = TrafficSelector.forUid(reader, new CarrierType[] {WIFI});
        Intent alarm = new Intent(app, DataUsageMaintenanceScheduler.class);

        // The first alarm flushes whatever earlier tests left pending, so stored is a baseline
        // that only this test's record can change.
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        manager.requestHistory(day, readerWifi, null); // waits for the flush on the storage thread
        long stored = database.getTotals(day, readerWifi).getReceived();
        // Recorded after the baseline; the next check shows it is not yet in the database.
        manager.recordNetworkUsage(10077, network(ConnectivityManager.TYPE_WIFI), RoamingState2.ROAMING_NO, 300, 30);
        manager.requestHistory(day, readerWifi, null);
        assertEquals(stored, database.getTotals(day, readerWifi).getReceived()); // still pending: small and recent
        // The second alarm flushes the record, raising the stored total by exactly 300.
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        manager.requestHistory(day, readerWifi, null);
        assertEquals(stored + 300, database.getTotals(day, readerWifi).getReceived());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        DataUsageMaintenanceScheduler.scheduleDaily(app);
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            // Only the alarm whose saved intent targets DataUsageMaintenanceScheduler is kept;
            // other alarms may be scheduled as well.
            if (DataUsageMaintenanceScheduler.class.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) daily = scheduled;
        }
        // The trigger time is read in the default time zone, so the hour checked is local.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void theDebugGeneratorFillsTheStoreWithSavedCellularHistory() {
        Application app = RuntimeEnvironment.getApplication();
        int reader = installApp(app, "org.example.reader", 10077);
        WebTrafficManager manager = WebTrafficManager.getOrCreate(app);
        // A one-hour range that starts an hour before now.
        TimeRange lastHour = new TimeRange(TimeRange.now() - 3600000L, 3600000L);
        TrafficSelector readerCell = TrafficSelector.forUid(reader, new CarrierType[] {CELL});
        // Baseline for the reader's cellular usage in that hour.
        TrafficCounter before = manager.requestApplicationUsage(lastHour, readerCell, null).detach();

        TrafficGeneratorActivity generator = Robolectric.buildActivity(TrafficGeneratorActivity.class).setup().get();
        generator.addSpec(new TrafficSpec(reader, 60000, 30000, 60000, 0)); // three packets over a minute
        shadowOf(generator).clickMenuItem(R.id.v2_menu_debug_traffic_generator_generate_backward);
        // The generate menu item closes the activity; only the deltas from the baseline, 60000
        // received and 90000 sent, are checked.
        assertTrue(generator.isFinishing());
        TrafficCounter after = manager.requestApplicationUsage(lastHour, readerCell, null).detach();
        assertEquals(60000, after.getReceived() - before.getReceived());
        assertEquals(90000, after.getSent() - before.getSent());
    }

    @Test
    public void rangeKeysCounterSumsAndStoredCodes() {
        // Counters hold (bytes used, original size, upload): used = 110, saved = 50 of 160.
        TrafficCounter counter = new TrafficCounter(100, 150, 10);
        assertEquals(160, counter.total());
        // 50 saved of 160 is 31.25 percent, reported as 31.
        assertEquals(31, counter.getPercent());
        // The negative add is refused and leaves the counter as it was, as the total after the
        // next add shows.
        assertFalse(counter.add(-5, 0, -1));
        assertTrue(counter.addCounter(new TrafficCounter(1, 50, 0)));
        // After adding (1, 50, 0): original 200 plus upload 10 gives 210, written as 101 used, 10
        // upload and 99 saved.
        assertEquals(101 + 10 + 99, counter.total());
        // All 500 bytes saved still reports 99.
        assertEquals(99, new TrafficCounter(0, 500, 0).getPercent());

        // Records go into 15-minute windows that never start before the state in force; a record
        // that fits only an earlier state goes to the end of that state.
        long window = 1800000000000L - 1800000000000L % 900000L;
        RangePlanner planner = new RangePlanner((byte) 0);
        planner.addRange(new NetworkState(window + 60000, CELL, RoamingState.ROAMING_HOME, ChargeUpNotifier.NORMAL, false));
        TrafficRecord cellular = new TrafficRecord(7, CELL, RoamingState.ROAMING_HOME, false, 0, 1, 1, 0);
        // The state starts one minute into the window, so a record two minutes in is planned from
        // the state's start, window + 60000.
        assertEquals(window + 60000, planner.planRange(window + 120000, cellular).startTime);
        // 905000 ms after the window start lies in the next window, which starts at window +
        // 900000.
        assertEquals(window + 900000, planner.planRange(window + 905000, cellular).startTime);
        // Thirty seconds into the third window.
        long wifiFrom = window + 2 * 900000 + 30000;
        planner.addRange(new NetworkState(wifiFrom, WIFI, RoamingState.ROAMING_HOME, ChargeUpNotifier.NORMAL, false));
        // A cellular record after the Wi-Fi state began is put in the third window, ending one
        // millisecond before wifiFrom.
        com.opera.max.web.TimeRange late = planner.planRange(wifiFrom + 5000, cellular);
        assertEquals(window + 2 * 900000, late.startTime);
        assertEquals(wifiFrom - 1, late.endTime);
        // A Wi-Fi record at the same time starts at wifiFrom instead of the window start.
        assertEquals(window + 2 * 900000 + 30000, planner.planRange(wifiFrom + 5000,
                new TrafficRecord(7, WIFI, RoamingState.ROAMING_HOME, false, 0, 1, 1, 0)).startTime);

        // Entries with one key merge and add up; an empty one is not kept.
        Map entries = new HashMap();
        assertEquals(2, new RangeEntry(5, 6, cellular, true).mergeInto(entries, window, true));
        assertEquals(1, new RangeEntry(2, 9, cellular, true).mergeInto(entries, window, true));
        assertEquals(0, new RangeEntry(1, 1, new TrafficRecord(7, CELL, RoamingState.ROAMING_HOME, false, 0, 0, 0, 0), true).mergeInto(entries, window, true));
        RangeEntry merged = (RangeEntry) ((List) entries.get(window)).get(0);
        // The merged entry spans from the earliest start, 2, to the latest end, 9, and adds the
        // received bytes of both records, 1 + 1 = 2.
        assertEquals(2, merged.filter.getReceived());
        assertEquals(2, merged.start);
        assertEquals(9, merged.end);

        // An older schema is dropped with the tables of version 6 and before.
        Application app = RuntimeEnvironment.getApplication();
        // A version 6 database with apps_usage and states tables is created under boost.db;
        // opening TrafficDatabase then upgrades it to version 9 without apps_usage.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("boost.db"), null);
        old.execSQL("create table apps_usage (appid integer)");
        old.execSQL("create table states (time integer)");
        old.setVersion(6);
        old.close();
        TrafficDatabase database = new TrafficDatabase(app);
        database.open();
        old = SQLiteDatabase.openDatabase(app.getDatabasePath("boost.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(9, old.getVersion());
        // sqlite_master lists every table, so a count of 0 for the name shows apps_usage was
        // dropped.
        assertEquals(0, DatabaseUtils.queryNumEntries(old, "sqlite_master", "name = 'apps_usage'"));
        old.close();

        // States keep limit and VPN in one column; the state before a range is moved to its start.
        long start = 1000000000000L;
        // The query below covers start to start + 1000, so the state at start - 5 lies before it
        // and the one at start + 5 lies inside.
        database.insertState(new NetworkState(start - 5, WIFI, RoamingState.ROAMING_ABROAD, ChargeUpNotifier.EXPIRED, true));
        database.insertState(new NetworkState(start + 5, CELL, RoamingState.ROAMING_HOME, ChargeUpNotifier.CRITICAL, false));
        List states = database.getStates(new TimeRange(start, 1000));
        assertEquals(2, states.size());
        NetworkState before = (NetworkState) states.get(0), inside = (NetworkState) states.get(1);
        // The earlier state comes back with the range start as its timestamp, start instead of
        // start - 5.
        assertEquals(start, before.timestamp);
        // Limit and VPN flag survive in both combinations tried: EXPIRED with the VPN on and
        // CRITICAL with it off.
        assertTrue(before.carrier == WIFI && before.roaming == RoamingState.ROAMING_ABROAD && before.limit == ChargeUpNotifier.EXPIRED && before.vpnActive);
        assertTrue(inside.carrier == CELL && inside.limit == ChargeUpNotifier.CRITICAL && !inside.vpnActive);

        // Active days are keyed by the start of the local day.
        database.beginWrite();
        long noon = TimeRange.startOfDay(start) + 12 * 3600000L;
        database.upsert(noon, new RangeEntry(noon, noon, cellular, true));
        database.upsert(noon, new RangeEntry(noon + 1, noon + 1, cellular, true));
        database.commitWrite();
        database.endWrite();
        // Both records are one day's activity, keyed by the start of that local day, inside a
        // three-day range.
        assertEquals(java.util.Collections.singleton(TimeRange.startOfDay(start)),
                database.getActiveTimes(new TimeRange(start - 86400000L, 3 * 86400000L), null));
        // A null range gives totals over all time; uid 7's two cellular records add up to 2
        // received bytes.
        assertEquals(2, database.getTotals(null, TrafficSelector.forUid(7, null)).getReceived());
    }
}

/*
 * Runs both periodic report services end to end under Robolectric. restartAfterDay fakes an
 * earlier run: it seeds traffic history, a saved network-time file and a saved report slot, then
 * starts a new process. Each test schedules its service, and runFromAlarm fires the recorded alarm
 * and runs the intent service that the alarm starts. The logged analytics events are checked
 * against the seeded figures. The fields time and dayEnd are set by restartAfterDay and read by
 * the assertions, so it must run first. shutdownCancels then checks that a shutdown broadcast
 * removes the alarm but leaves both saved files in place.
 */
package com.opera.max.util;

import static com.opera.max.util.AppHost.DAY;
import static com.opera.max.util.AppHost.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.flurry.android.FlurryAgent;
import com.opera.max.server.StandInServer;
import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.CarrierType;
import com.opera.max.web.PreinstallHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The 3-hourly report (both versions): the app ran on a past day, saved its state at shutdown and
 * starts again; the alarm starts the service, which logs that day to the analytics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Noon of the seeded past day in epoch milliseconds, set by restartAfterDay and read by the
     * expected values.
     */
    private long time;
    /**
     * End of the network period that holds time; the expected no-network time runs up to it.
     */
    private long dayEnd;

    /** The app ran on the day holding 'time' (days ago, at noon) and now starts anew. */
    private void restartAfterDay(int daysAgo) throws Exception {
        // Start of the current report slot, moved back daysAgo whole days and forward 12 hours, so
        // every seeded record falls at noon on a day already over. DAY is long, so daysAgo * DAY
        // is computed in long and does not overflow.
        time = TimeRange.slotStart(TimeRange.now()) - daysAgo * DAY + 12 * HOUR;
        // What the background service's start sets up (BoostUIService, VpnController).
        BoostConfig.init(app);
        // Called only to set the handler up as a service start would; the returned instance is not
        // kept.
        PreinstallHandler.getInstance(app);
        AppHost.networkChanged(app, ConnectivityManager.TYPE_MOBILE);
        // The expected values below follow from these figures: 1010 used is 1000 + 10, 2000 saved
        // is 3000 − 1000, and 710 on Wi-Fi is 700 + 10.
        AppHost.feedHistory(app, time, AppHost.record(app, CarrierType.CARRIER_CELLULAR, 3, 1000, 3000, 10),
                AppHost.record(app, CarrierType.CARRIER_WIFI, 1, 700, 900, 10));
        // Computed from the same time the records use, so DATE_TO and the no-network span line up
        // with the seeded day.
        dayEnd = TimeUtils.periodEnd(time);
        // On Wi-Fi since an hour after 'time'; before that 4 s cellular, 5 s no network, 6 s Wi-Fi.
        AppHost.writeFile(app, "network.stats", "2," + (time + HOUR) + "\n4000,5000,0," + dayEnd + ",6000\n");
        // One pending report slot, the slot holding time, saved as if at the last shutdown; the
        // Flurry test later waits for it to reach the server.
        AppHost.writeFile(app, "cached.reports", TimeRange.slotStart(time) + "\n");
        // Everything set up above must now come back through the new process reading the files
        // just written.
        AppHost.newProcess();
    }

    /** Fires the scheduled alarm, runs the service it starts and returns the events it logged. */
    private Map<String, Map<String, String>> runFromAlarm(Class<?> receiver, Class<? extends IntentService> service, int type) {
        // Number of events already logged, so only the events this run adds are collected.
        int first = FlurryAgent.getEvents().size();
        // The scheduled alarm must exist for the receiver, use the service's alarm type and repeat
        // every 3 hours.
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarmFor(app, receiver);
        assertEquals(type, alarm.getType());
        assertEquals(3 * HOUR, alarm.getIntervalMs());
        // Firing delivers the alarm to its receiver, which must start the given service; the start
        // intent is returned for running it.
        Intent started = AppHost.fire(app, alarm, service);
        assertNotNull(started);
        // The intent is handled on this thread, so every event the run logs is recorded before the
        // loop below reads them.
        Robolectric.buildIntentService(service, started).create().handleIntent();
        Map<String, Map<String, String>> events = new HashMap<String, Map<String, String>>();
        List<FlurryAgent.Event> all = FlurryAgent.getEvents();
        // Each new event must have been logged inside a session. If an event name repeats, only
        // its last params are kept.
        for (FlurryAgent.Event event : all.subList(first, all.size())) {
            assertTrue(event.name, event.inSession);
            events.put(event.name, event.params);
        }
        return events;
    }

    /**
     * After a shutdown broadcast the receiver's alarm must be gone, while the saved network and
     * report files stay on disk.
     */
    private void shutdownCancels(Class<?> receiver) {
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Broadcast receivers run on the main looper, so it is drained before checking.
        ShadowLooper.idleMainLooper();
        assertNull(AppHost.alarmFor(app, receiver));
        assertTrue(app.getFileStreamPath("network.stats").exists() && app.getFileStreamPath("cached.reports").exists());
    }

    @Test
    public void flurryReportLogsThePastDayFromItsAlarm() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        restartAfterDay(11);
        FlurryPeriodicReportService.scheduleReport(app);
        Map<String, Map<String, String>> events = runFromAlarm(FlurryPeriodicReportService$OnAlarmReceive.class,
                FlurryPeriodicReportService.class, AlarmManager.RTC_WAKEUP);

        Map<String, String> network = events.get("NETWORK_USAGE");
        assertEquals("6000", network.get("WIFI_TIME"));
        assertEquals("4000", network.get("CELLULAR_TIME"));
        // From the saved state to the day's end the app was not running: no network.
        assertEquals(String.valueOf(5000 + dayEnd - time - HOUR), network.get("NO_NETWORK_TIME"));
        Map<String, String> savings = events.get("MAX_SAVINGS");
        // DATE_FROM and DATE_TO bound the local period that holds time.
        assertEquals(String.valueOf(TimeUtils.periodStart(time)), savings.get("DATE_FROM"));
        assertEquals(String.valueOf(dayEnd), savings.get("DATE_TO"));
        assertEquals("1010", savings.get("TRAFFIC_USED"));
        assertEquals("1010", savings.get("TRAFFIC_USED_SAVINGS_ON"));
        assertEquals("2000", savings.get("TRAFFIC_SAVED"));
        assertEquals("710", events.get("WIFI_USAGE").get("TRAFFIC_USED"));
        // App entries carry the package name and its saved bytes joined by '#', here the test app
        // with 2000.
        assertTrue(events.get("APP_SAVINGS_ON_VPN").containsValue(app.getPackageName() + "#2000"));
        assertTrue(events.get("APP_SAVINGS").containsValue(app.getPackageName() + "#2000"));
        // The run also rotated the saved report slot out and sent it.
        for (int i = 0; i < 100 && server.reports.isEmpty(); i++) {
            // The upload happens off this thread, so the loop polls at most 100 times 50 ms, about
            // five seconds.
            Thread.sleep(50);
        }
        assertFalse(server.reports.isEmpty());
        shutdownCancels(FlurryPeriodicReportService$OnAlarmReceive.class);
    }

    @Test
    public void periodicReportSendsThePastDayAsOneEventFromItsAlarm() throws Exception {
        StandInServer.start().reset();
        restartAfterDay(12);
        PeriodicReportService.scheduleReport(app);
        // This service's alarm uses ELAPSED_REALTIME, unlike the RTC_WAKEUP alarm of the Flurry
        // version, and all figures come in one NETWORK_STATS event.
        Map<String, String> stats = runFromAlarm(PeriodicReportService$OnAlarmReceive.class,
                PeriodicReportService.class, AlarmManager.ELAPSED_REALTIME).get("NETWORK_STATS");

        // Values are sent as float text, so 6000 reads "6000.0". The derived durations and
        // DATE_FROM are cast to float the same way, so their text matches even though a float
        // cannot hold every millisecond of an epoch time.
        assertEquals("6000.0", stats.get("WIFI_TIME"));
        assertEquals("4000.0", stats.get("CELLULAR_TIME"));
        assertEquals(String.valueOf((float) (5000 + dayEnd - time - HOUR)), stats.get("NO_NETWORK_TIME"));
        assertEquals("1010.0", stats.get("TRAFFIC_USED"));
        assertEquals("2000.0", stats.get("TRAFFIC_SAVED"));
        assertEquals("710.0", stats.get("WIFI_USAGE"));
        assertEquals(String.valueOf((float) TimeUtils.periodStart(time)), stats.get("DATE_FROM"));
        shutdownCancels(PeriodicReportService$OnAlarmReceive.class);
    }
}

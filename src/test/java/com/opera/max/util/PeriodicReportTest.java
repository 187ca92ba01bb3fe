package com.opera.max.util;

import static com.opera.max.util.AppHost.DAY;
import static com.opera.max.util.AppHost.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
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
 * The 3-hourly report (both versions): the app ran on a past day, saved its network times on
 * shutdown and starts again; the alarm starts the service, which logs that day to the analytics
 * stand-in. A shutdown cancels the alarm and saves the state again.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicReportTest {
    private long day;

    /** The app ran on the day holding 'time': its usage is stored and its state files are saved. */
    private Application restartAfter(long time) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the background service's start sets up (BoostUIService, VpnController).
        BoostConfig.init(app);
        PreinstallHandler.getInstance(app);
        AppHost.networkChanged(app, ConnectivityManager.TYPE_MOBILE);
        AppHost.feedHistory(app, time,
                AppHost.record(app, CarrierType.CARRIER_CELLULAR, 3, 1000, 3000, 10),
                AppHost.record(app, CarrierType.CARRIER_WIFI, 1, 700, 900, 10));
        day = TimeUtils.periodEnd(time);
        // On Wi-Fi since one hour after 'time'; 4 s cellular, 5 s no network, 6 s Wi-Fi before.
        AppHost.writeFile(app, "network.stats", "2," + (time + HOUR) + "\n4000,5000,0," + day + ",6000\n");
        AppHost.writeFile(app, "cached.reports", TimeRange.slotStart(time) + "\n");
        AppHost.newProcess();
        return app;
    }

    private static Map<String, Map<String, String>> eventsSince(int first) {
        Map<String, Map<String, String>> events = new HashMap<String, Map<String, String>>();
        List<FlurryAgent.Event> all = FlurryAgent.getEvents();
        for (FlurryAgent.Event event : all.subList(first, all.size())) {
            assertTrue(event.name, event.inSession);
            events.put(event.name, event.params);
        }
        return events;
    }

    @Test
    public void flurryReportLogsThePastDayFromItsAlarmAndShutdownCancelsIt() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        long time = TimeRange.slotStart(TimeRange.now()) - 11 * DAY + 12 * HOUR;
        Application app = restartAfter(time);
        int first = FlurryAgent.getEvents().size();

        FlurryPeriodicReportService.scheduleReport(app);
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarmFor(app, FlurryPeriodicReportService$OnAlarmReceive.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(3 * HOUR, alarm.getIntervalMs());
        Intent started = AppHost.fire(app, alarm, FlurryPeriodicReportService.class);
        assertNotNull(started);
        Robolectric.buildIntentService(FlurryPeriodicReportService.class, started).create().handleIntent();

        Map<String, Map<String, String>> events = eventsSince(first);
        Map<String, String> network = events.get("NETWORK_USAGE");
        assertEquals("6000", network.get("WIFI_TIME"));
        assertEquals("4000", network.get("CELLULAR_TIME"));
        // The time from the saved state to the day's end counts as no network.
        assertEquals(String.valueOf(5000 + day - time - HOUR), network.get("NO_NETWORK_TIME"));
        Map<String, String> savings = events.get("MAX_SAVINGS");
        assertEquals(String.valueOf(TimeUtils.periodStart(time)), savings.get("DATE_FROM"));
        assertEquals(String.valueOf(day), savings.get("DATE_TO"));
        assertEquals("1010", savings.get("TRAFFIC_USED"));
        assertEquals("1010", savings.get("TRAFFIC_USED_SAVINGS_ON"));
        assertEquals("2000", savings.get("TRAFFIC_SAVED"));
        assertEquals("710", events.get("WIFI_USAGE").get("TRAFFIC_USED"));
        assertTrue(events.get("APP_SAVINGS_ON_VPN").containsValue(app.getPackageName() + "#2000"));
        assertTrue(events.get("APP_SAVINGS").containsValue(app.getPackageName() + "#2000"));
        // The run also rotated the saved report slot out and sent it.
        for (int i = 0; i < 100 && server.reports.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.reports.size());

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertNull(AppHost.alarmFor(app, FlurryPeriodicReportService$OnAlarmReceive.class));
        assertTrue(app.getFileStreamPath("network.stats").exists());
        assertTrue(app.getFileStreamPath("cached.reports").exists());
    }

    @Test
    public void periodicReportSendsThePastDayAsOneEventFromItsAlarmAndShutdownCancelsIt() throws Exception {
        StandInServer.start().reset();
        long time = TimeRange.slotStart(TimeRange.now()) - 12 * DAY + 12 * HOUR;
        Application app = restartAfter(time);
        int first = FlurryAgent.getEvents().size();

        PeriodicReportService.scheduleReport(app);
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarmFor(app, PeriodicReportService$OnAlarmReceive.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(3 * HOUR, alarm.getIntervalMs());
        Intent started = AppHost.fire(app, alarm, PeriodicReportService.class);
        assertNotNull(started);
        Robolectric.buildIntentService(PeriodicReportService.class, started).create().handleIntent();

        Map<String, String> stats = eventsSince(first).get("NETWORK_STATS");
        assertEquals("6000.0", stats.get("WIFI_TIME"));
        assertEquals("4000.0", stats.get("CELLULAR_TIME"));
        assertEquals(String.valueOf((float) (5000 + day - time - HOUR)), stats.get("NO_NETWORK_TIME"));
        assertEquals("1010.0", stats.get("TRAFFIC_USED"));
        assertEquals("1010.0", stats.get("TRAFFIC_USED_SAVINGS_ON"));
        assertEquals("2000.0", stats.get("TRAFFIC_SAVED"));
        assertEquals("710.0", stats.get("WIFI_USAGE"));
        assertEquals(String.valueOf((float) TimeUtils.periodStart(time)), stats.get("DATE_FROM"));

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertNull(AppHost.alarmFor(app, PeriodicReportService$OnAlarmReceive.class));
    }
}

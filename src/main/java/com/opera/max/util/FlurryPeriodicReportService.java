/*
 * Schedules, cancels and runs the periodic usage report. scheduleReport sets an inexact repeating
 * alarm whose broadcast reaches OnAlarmReceive, which starts this service. onHandleIntent runs on
 * the IntentService worker thread: it rotates and sends stored reports and syncs NetworkStats.
 * Within one UsageEventLogger session it then logs, for each completed traffic sample, network
 * times, cellular savings, Wi-Fi usage and the top apps. cancelReport removes the alarm using an
 * equal PendingIntent built with the same request code and target.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.cards.UsageComparator;
import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.CarrierType;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.WebTrafficManager;

import java.util.Collections;
import java.util.List;

public class FlurryPeriodicReportService extends IntentService {
    public FlurryPeriodicReportService() {
        super(FlurryPeriodicReportService.class.getName());
    }

    public static void scheduleReport(Context context) {
        // "alarm" is the value of Context.ALARM_SERVICE.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so calling this again replaces
        // the existing alarm instead of adding a second one.
        PendingIntent receiver = PendingIntent.getBroadcast(context, 0, new Intent(context, FlurryPeriodicReportService$OnAlarmReceive.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long nowTime = TimeRange.now();
        // 3 * 60 * 60 * 1000 is 10,800,000 ms, so the first report comes about three hours from
        // now and then roughly every three hours, waking the device if needed.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nowTime + 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, receiver);
    }

    public static void cancelReport(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
        // FLAG_NO_CREATE yields null when no matching intent exists, in which case nothing is
        // cancelled.
        PendingIntent receiver = PendingIntent.getBroadcast(context, 0, new Intent(context, FlurryPeriodicReportService$OnAlarmReceive.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (receiver != null) {
            alarmManager.cancel(receiver);
            receiver.cancel();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BoostConfig boostConfig = BoostConfig.getInstance();
        // Reports run only when a BoostConfig instance exists and directEnabled is false;
        // otherwise the intent is ignored.
        if (boostConfig != null && !boostConfig.directEnabled) {
            ReportManager reportManager = ReportManager.getInstance(getApplicationContext());
            reportManager.rotate();
            reportManager.startSendingIfReady(getApplicationContext());
            WebTrafficManager webTrafficManager = WebTrafficManager.getOrCreate(this);
            NetworkStats stats = NetworkStats.initialize(this);
            stats.syncWithMonitor(this);
            if (stats.hasHistory()) {
                UsageEventLogger.startSession(this, boostConfig.clientId);
                // Each pass polls one completed sample; the loop ends once hasHistory reports
                // false.
                while (stats.hasHistory()) {
                    TrafficSample trafficSample = stats.pollCompleted();
                    UsageEventLogger.logNetworkUsage(String.valueOf(trafficSample.wifiTime), String.valueOf(trafficSample.cellularTime), String.valueOf(trafficSample.noNetworkTime));
                    TimeRange timeRange = TimeRange.of(trafficSample.periodEnd);
                    // Two cellular queries run for the sample's period, one with forHosts and one
                    // with forHostsSecure set to true. logMaxSavings receives both
                    // received-with-overhead totals and the first query's excess sent.
                    TrafficCounter trafficCounter = webTrafficManager.requestApplicationUsage(timeRange, TrafficSelector.forHosts(new CarrierType[]{CarrierType.CARRIER_CELLULAR}), null).detach();
                    TrafficCounter trafficCounter2 = webTrafficManager.requestApplicationUsage(timeRange, TrafficSelector.forHostsSecure(new CarrierType[]{CarrierType.CARRIER_CELLULAR}, true), null).detach();
                    UsageEventLogger.logMaxSavings(String.valueOf(trafficCounter.getReceivedWithOverhead()), String.valueOf(trafficCounter2.getReceivedWithOverhead()), String.valueOf(trafficCounter.getExcessSent()), String.valueOf(timeRange.getStart()), String.valueOf(timeRange.getEnd()));
                    TimeRange timeRange2 = TimeRange.of(trafficSample.periodEnd);
                    UsageEventLogger.logWifiUsage(String.valueOf(webTrafficManager.requestApplicationUsage(timeRange2, TrafficSelector.forHosts(new CarrierType[]{CarrierType.CARRIER_WIFI, CarrierType.CARRIER_OTHER}), null).detach().getReceivedWithOverhead()), String.valueOf(timeRange2.getStart()), String.valueOf(timeRange2.getEnd()));
                    // Top apps for the secure selector with true are logged through
                    // logAppSavingsOnVpn, and those for false further below through logAppSavings.
                    List items = webTrafficManager.requestUsage(TimeRange.of(trafficSample.periodEnd), TrafficSelector.forHostsSecure(new CarrierType[]{CarrierType.CARRIER_CELLULAR}, true), null).detach();
                    if (items != null && !items.isEmpty()) {
                        Collections.sort(items, new UsageComparator());
                        int userEnabledAppIndex;
                        // The sorted list is cut to its first min(size, 10) entries, e.g. 4 apps
                        // keep 4 and 25 keep 10.
                        if (items.size() < 10) {
                            userEnabledAppIndex = items.size();
                        } else {
                            userEnabledAppIndex = 10;
                        }
                        if (userEnabledAppIndex != 0) {
                            UsageEventLogger.logAppSavingsOnVpn(this, items.subList(0, userEnabledAppIndex));
                        }
                    }
                    List items2 = webTrafficManager.requestUsage(TimeRange.of(trafficSample.periodEnd), TrafficSelector.forHostsSecure(new CarrierType[]{CarrierType.CARRIER_CELLULAR}, false), null).detach();
                    if (items2 != null && !items2.isEmpty()) {
                        Collections.sort(items2, new UsageComparator());
                        int userEnabledAppIndex2;
                        if (items2.size() < 10) {
                            userEnabledAppIndex2 = items2.size();
                        } else {
                            userEnabledAppIndex2 = 10;
                        }
                        if (userEnabledAppIndex2 != 0) {
                            UsageEventLogger.logAppSavings(this, items2.subList(0, userEnabledAppIndex2));
                        }
                    }
                }
                // Closes the session opened above, which only happens when there was history.
                UsageEventLogger.endSession(this);
            }
        }
    }
}

/*
 * Runs the periodic network-stats reporting. scheduleReport arms an inexact repeating alarm whose
 * broadcast reaches OnAlarmReceive, which starts this service; cancelReport removes that alarm.
 * Each start runs onHandleIntent on the IntentService worker thread. It rotates the ReportManager
 * data and sends it if ready, then syncs NetworkStats with its monitor. It then drains the
 * completed samples, turning each into one NETWORK_STATS analytics event built from the sample's
 * connection times and from traffic counters queried for that sample's period, all inside a single
 * logger session.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.CarrierType;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.WebTrafficManager;

import java.util.HashMap;
import java.util.Map;

public class PeriodicReportService extends IntentService {
	private static final long INTERVAL = 1000 * 60 * 60 * 3; // 3 hours

	public static void scheduleReport(Context context) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same receiver intent and request code 0 identify this alarm, and FLAG_UPDATE_CURRENT
		// reuses a matching PendingIntent, so calling again replaces the alarm instead of adding a
		// second one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, PeriodicReportService$OnAlarmReceive.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// ELAPSED_REALTIME does not wake the device, so a firing that falls due during sleep waits
		// until the device wakes. The first run comes one INTERVAL after scheduling.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, alarmIntent);

	}

	public static void cancelReport(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so with nothing
		// scheduled this method does nothing. The intent must match the one in scheduleReport for
		// the lookup to find it.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, PeriodicReportService$OnAlarmReceive.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (alarmIntent != null) {
			alarmManager.cancel(alarmIntent);
			// The PendingIntent itself is cancelled as well as the alarm, so a later
			// FLAG_NO_CREATE lookup returns null.
			alarmIntent.cancel();
		}
	}

	public PeriodicReportService() {
		// The name given here is used for the IntentService worker thread.
		super(PeriodicReportService.class.getName());

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BoostConfig iid = BoostConfig.getInstance();
		if (iid != null) {
			// With no BoostConfig instance, or with directEnabled set, the run sends nothing and
			// leaves NetworkStats untouched.
			if (!iid.directEnabled) {
				ReportManager scheduler = ReportManager.getInstance(getApplicationContext());
				scheduler.rotate();
				scheduler.startSendingIfReady(getApplicationContext());
				WebTrafficManager statsMonitor = WebTrafficManager.getOrCreate(this);
				NetworkStats reportQueue = NetworkStats.initialize(this);
				reportQueue.syncWithMonitor(this);
				// A logger session is opened only when at least one completed sample exists, and
				// it is closed only after the loop has emptied the queue.
				if (reportQueue.hasHistory()) {
					UsageEventLogger.startSession(this, iid.clientId);
					while (reportQueue.hasHistory()) {
						TrafficSample report = reportQueue.pollCompleted();
						// The event period comes from TimeRange.of applied to the sample's end
						// time; DATE_FROM and DATE_TO are taken from this range, not from the
						// sample itself.
						TimeRange period = TimeRange.of(report.periodEnd);
						Map<AnalyticsParam, Float> values = new HashMap<AnalyticsParam, Float>();
						// Three counters are queried for the same period: all cellular hosts,
						// cellular hosts selected through forHostsSecure with true, and Wi-Fi plus
						// other carriers together.
						TrafficCounter trafficStats = statsMonitor.requestApplicationUsage(period, TrafficSelector.forHosts(new CarrierType[] { CarrierType.CARRIER_CELLULAR }), null).detach();
						TrafficCounter trafficStatsSavingsOn = statsMonitor.requestApplicationUsage(
							period,
							TrafficSelector.forHostsSecure(new CarrierType[] { CarrierType.CARRIER_CELLULAR }, true),
							null).detach();
						TrafficCounter trafficStatsWifi = statsMonitor.requestApplicationUsage(period, TrafficSelector.forHosts(new CarrierType[] { CarrierType.CARRIER_WIFI, CarrierType.CARRIER_OTHER }), null).detach();
						values.put(AnalyticsParam.WIFI_TIME, (float) report.wifiTime);
						values.put(AnalyticsParam.CELLULAR_TIME, (float) report.cellularTime);
						values.put(AnalyticsParam.NO_NETWORK_TIME, (float) report.noNetworkTime);
						values.put(AnalyticsParam.TRAFFIC_USED, (float) trafficStats.getReceivedWithOverhead());
						values.put(AnalyticsParam.TRAFFIC_USED_SAVINGS_ON, (float) trafficStatsSavingsOn.getReceivedWithOverhead());
						// TRAFFIC_SAVED comes from the plain cellular counter's excess-sent value,
						// not from a separate query.
						values.put(AnalyticsParam.TRAFFIC_SAVED, (float) trafficStats.getExcessSent());
						values.put(AnalyticsParam.WIFI_USAGE, (float) trafficStatsWifi.getReceivedWithOverhead());
						values.put(AnalyticsParam.DATE_FROM, (float) period.getStart());
						values.put(AnalyticsParam.DATE_TO, (float) period.getEnd());
						UsageEventLogger.sendEvent(AnalyticsEvent.NETWORK_STATS, values);
					}
					UsageEventLogger.endSession(this);
				}
			}
		}

	}

}

package com.opera.max.util;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.opera.max.vpn.ReportingState;
import com.opera.max.web.CarrierType;
import com.opera.max.web.NetworkScope;
import com.opera.max.web.OnOffSetting;
import com.opera.max.web.StatsProvider;
import com.opera.max.web.StatsQuery;
import com.opera.max.web.TrafficUsage;

import java.util.HashMap;
import java.util.Map;

public class PeriodicReportService extends IntentService {
	private static final long INTERVAL = 1000 * 60 * 60 * 3; // 3 hours

	public static void scheduleReport(Context context) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, PeriodicReportService$OnAlarmReceive.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, alarmIntent);

	}

	public static void cancelReport(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, PeriodicReportService$OnAlarmReceive.class), PendingIntent.FLAG_NO_CREATE);
		if (alarmIntent != null) {
			alarmManager.cancel(alarmIntent);
			alarmIntent.cancel();
		}
	}

	public PeriodicReportService() {
		super(PeriodicReportService.class.getName());

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ReportingState iid = ReportingState.peekInstance();
		if (iid != null) {
			if (!iid.disabled) {
				ReportScheduler scheduler = ReportScheduler.getInstance(getApplicationContext());
				scheduler.refresh();
				scheduler.flush(getApplicationContext());
				StatsProvider statsMonitor = StatsProvider.getInstance(this);
				ReportQueue reportQueue = ReportQueue.getInstance(this);
				reportQueue.collect(this);
				if (reportQueue.hasReports()) {
					while (reportQueue.hasReports()) {
						UsageReport report = reportQueue.poll();
						TimeSpan period = TimeSpan.forTimestamp(report.timestamp);
						Map<ReportKey, Float> values = new HashMap<ReportKey, Float>();
						TrafficUsage trafficStats = statsMonitor.query(period, StatsQuery.forCarriers(new CarrierType[] { CarrierType.CARRIER_CELLULAR }), null).getTotals();
						TrafficUsage trafficStatsSavingsOn = statsMonitor.query(
							period,
							new StatsQuery(-3, true, true, OnOffSetting.ON, new CarrierType[] { CarrierType.CARRIER_CELLULAR }, NetworkScope.ANY),
							null).getTotals();
						TrafficUsage trafficStatsWifi = statsMonitor.query(period, StatsQuery.forCarriers(new CarrierType[] { CarrierType.CARRIER_WIFI, CarrierType.CARRIER_OTHER }), null).getTotals();
						values.put(ReportKey.WIFI_TIME, (float) report.wifiTime);
						values.put(ReportKey.CELLULAR_TIME, (float) report.cellularTime);
						values.put(ReportKey.NO_NETWORK_TIME, (float) report.noNetworkTime);
						values.put(ReportKey.TRAFFIC_USED, (float) trafficStats.getUsed());
						values.put(ReportKey.TRAFFIC_USED_SAVINGS_ON, (float) trafficStatsSavingsOn.getUsed());
						values.put(ReportKey.TRAFFIC_SAVED, (float) trafficStats.getSaved());
						values.put(ReportKey.WIFI_USAGE, (float) trafficStatsWifi.getUsed());
						values.put(ReportKey.DATE_FROM, (float) period.getStart());
						values.put(ReportKey.DATE_TO, (float) period.getEnd());
						Analytics.sendEvent(getApplicationContext(), AnalyticsEvent.NETWORK_STATS, Analytics.defaultCategory, values);
					}
				}
			}
		}

	}

}

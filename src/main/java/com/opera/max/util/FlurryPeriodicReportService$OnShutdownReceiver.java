/*
 * On its broadcast, persists the current ReportManager if one exists; then, when a NetworkStats
 * instance exists, cancels the periodic report alarm before syncing the stats with the monitor and
 * saving them.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlurryPeriodicReportService$OnShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReportManager reportManager = ReportManager.current();
        if (reportManager != null) {
            reportManager.persist(context);
        }
        NetworkStats networkStats = NetworkStats.getInstance();
        if (networkStats != null) {
            FlurryPeriodicReportService.cancelReport(context);
            networkStats.syncWithMonitor(context);
            networkStats.save(context);
        }
    }
}

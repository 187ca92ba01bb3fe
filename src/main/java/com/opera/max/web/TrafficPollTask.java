/*
 * Background poll that reads each uid's cumulative traffic totals and charges their growth since
 * the previous poll to the network and roaming state in the given snapshot. It stores the new
 * totals in the tracker's uidStats. On a mobile network it then asks the traffic adjuster to
 * schedule an adjustment for that roaming state.
 */
package com.opera.max.web;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;

import com.opera.max.vpn.NetworkMonitor;

import java.io.File;

final class TrafficPollTask extends AsyncTask {

	final NetworkStateTracker2 owner;

	TrafficPollTask(NetworkStateTracker2 stateTracker2) {
		this.owner = stateTracker2;
	}

	@Override
	protected final Object doInBackground(Object[] objects) {
		NetworkInfo networkInfo = ((NetworkSnapshot[])objects)[0].networkInfo;
		RoamingState2 roamingState = ((NetworkSnapshot[])objects)[0].roamingState;
		// Each entry name in this directory is parsed as a numeric uid. If the directory is
		// missing or cannot be listed, list() returns null and the poll does nothing.
		File file = new File("/proc/uid_stat/");

		if (file.list() != null) {
			String[] list = file.list();
			int length = list.length;

			for (int index = 0; index < length; ++index) {
				String theFile = list[index];
				int uid = Integer.parseInt(theFile);
				long rx = TrafficStats.getUidRxBytes(uid);
				long tx = TrafficStats.getUidTxBytes(uid);
				TrafficCounter2 trafficCounter = (TrafficCounter2)this.owner.uidStats.get(uid);

				if (trafficCounter == null) {
					trafficCounter = new TrafficCounter2();
					this.owner.uidStats.put(uid, trafficCounter);
				}

				// A uid seen for the first time starts from zero, so its first poll charges its
				// whole total. For example, rx 5000 against a stored 3000 records 2000.
				long rxDiff = rx - trafficCounter.rxBytes;
				long txDiff = tx - trafficCounter.txBytes;

				// Usage is recorded and the stored totals advanced only when at least one total
				// grew. With a null network the totals still advance, which sets a baseline
				// without recording usage.
				if (rxDiff > 0L || txDiff > 0L) {
					if (networkInfo != null) {
						WebTrafficManager.getOrCreate(owner.context).recordNetworkUsage(uid, networkInfo, roamingState, rxDiff,
								txDiff);
					}

					trafficCounter.rxBytes = rx;
					trafficCounter.txBytes = tx;
				}
			}

			if (networkInfo != null && NetworkMonitor.isMobileType(networkInfo.getType())) {
				this.owner.modeController.scheduleAdjust(roamingState);
			}
		}
		return null;
	}

}

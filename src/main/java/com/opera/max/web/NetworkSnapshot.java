/*
 * Holds the network and roaming state that applied during the interval just measured. It is handed
 * to TrafficPollTask, so usage is charged to that old pair and not to the new one. The owner field
 * links back to the tracker whose counters are updated.
 */
package com.opera.max.web;

import android.net.NetworkInfo;

final class NetworkSnapshot {

	 final NetworkStateTracker2 owner;
	 public NetworkInfo networkInfo;
	 public RoamingState2 roamingState;

	 public NetworkSnapshot(NetworkStateTracker2 stateTracker2, NetworkInfo networkInfo2, RoamingState2 roamingState2) {
		this.owner = stateTracker2;
		this.networkInfo = networkInfo2;
		this.roamingState = roamingState2;
	}

}

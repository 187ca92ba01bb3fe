/*
 * Converts platform and settings values into this package's carrier and roaming enums, and holds a
 * shared comparator that orders network states by timestamp.
 */
package com.opera.max.web;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkClassifier {
	public static final TimestampComparator timestampComparator = new TimestampComparator();

	public static RoamingState toRoamingState(RoamingState2 roamingState) {
		switch (roamingState) {
			case ROAMING_YES:
				return RoamingState.ROAMING_ABROAD;
			case ROAMING_NO:
				return RoamingState.ROAMING_HOME;
			default:
				return RoamingState.ROAMING_UNKNOWN;
		}
	}

	public static CarrierType toCarrierType(NetworkInfo network) {
		if (network == null) {
			return CarrierType.CARRIER_OTHER;
		}

		// Mobile and WiMAX both count as cellular; any other type, such as Ethernet or Bluetooth,
		// falls to other.
		switch (network.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_WIMAX:
				return CarrierType.CARRIER_CELLULAR;
			case ConnectivityManager.TYPE_WIFI:
				return CarrierType.CARRIER_WIFI;
			default:
				return CarrierType.CARRIER_OTHER;
		}
	}
}

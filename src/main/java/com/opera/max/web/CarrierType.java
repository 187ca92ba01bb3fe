/*
 * Classifies the network that carried traffic as cellular, Wi-Fi or other.
 */
package com.opera.max.web;

public enum CarrierType {
	CARRIER_OTHER,
	CARRIER_CELLULAR,
	CARRIER_WIFI;

	public boolean isCellular() {
		return this == CARRIER_CELLULAR;
	}

	public boolean isWifi() {
		return this == CARRIER_WIFI;
	}
}

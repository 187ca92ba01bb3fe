/*
 * Roaming status of traffic: unknown, on the home network, or abroad.
 */
package com.opera.max.web;

public enum RoamingState {
	ROAMING_UNKNOWN,
	ROAMING_HOME,
	ROAMING_ABROAD;

	public boolean isAbroad() {
		return this == ROAMING_ABROAD;
	}

	public boolean isUnknown() {
		return this == ROAMING_UNKNOWN;
	}
}

/*
 * Connection states that a TopStateSegment can report for the top of the timeline.
 */
package com.opera.max.ui.v2.timeline;

public enum ConnectionState {
	NO_CONNECTION,
	NO_CONNECTION_PAUSED,
	WIFI_NETWORK,
	WIFI_NETWORK_PAUSED,
	OUT_OF_CHARGE
}

/*
 * Four-phase VPN lifecycle with one check per phase; each check is true only for its own constant.
 */
package com.opera.max.web;

public enum VpnRunState {
	STOPPED,
	 STARTING,
	 STARTED,
	 STOPPING;

	public final boolean isStarted() {
		return this == STARTED;
	}

	public final boolean isStarting() {
		return this == STARTING;
	}

	public final boolean isStopped() {
		return this == STOPPED;
	}

	public final boolean isStopping() {
		return this == STOPPING;
	}

}

/*
 * Immutable traffic settings for one app: bytes used and saved, plus start delay and duration in
 * ms; the constructor takes duration before delay.
 */
package com.opera.max.ui.v2.debug;

public final class TrafficSpec {
	public final int appId;
	public final long usageBytes;
	public final long savingBytes;
	public final long delayMs;
	public final long durationMs;

	public TrafficSpec(int appId, long usageBytes, long savingBytes, long durationMs, long delayMs) {
		this.appId = appId;
		this.usageBytes = usageBytes;
		this.savingBytes = savingBytes;
		this.delayMs = delayMs;
		this.durationMs = durationMs;
	}
}

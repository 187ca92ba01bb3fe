/*
 * Zero-length STATE_CHANGE item that records, at one sampling time, a NetworkMode with separate
 * enabled and active flags; all three are fixed at construction and exposed through read-only
 * getters.
 */
package com.opera.max.ui.v2.timeline;

public final class StateChangeSegment extends TimelineItem {
	private final NetworkMode net;
	private final boolean enabled;
	private final boolean active;

	public StateChangeSegment(long samplingTime, NetworkMode net, boolean enabled, boolean active) {
		super(SegmentType.STATE_CHANGE, samplingTime, samplingTime);
		this.net = net;
		this.enabled = enabled;
		this.active = active;
	}

	public final NetworkMode getMode() {
		return this.net;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final boolean isActive() {
		return this.active;
	}
}

package com.opera.max.ui.v2.timeline;

/**
 * Timeline span that also carries a byte count.
 */
public final class WifiUsageSegment extends TimelineItem {
	private long bytes;

	public WifiUsageSegment(long start, long end, long bytes) {
		super(SegmentType.WIFI_USAGE_PERIOD, start, end);
		this.bytes = bytes;
	}

	public final long getBytes() {
		return this.bytes;
	}
}

package com.opera.max.ui.v2.timeline;

/**
 * Timeline span that also carries the time spent on Wi-Fi within it.
 */
public final class WifiUsageSegment extends TimelineItem {
	private long wifiTime;

	public WifiUsageSegment(long start, long end, long wifiTime) {
		super(SegmentType.WIFI_USAGE_PERIOD, start, end);
		this.wifiTime = wifiTime;
	}

	public final long getWifiTime() {
		return this.wifiTime;
	}
}

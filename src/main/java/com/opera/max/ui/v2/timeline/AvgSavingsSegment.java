/*
 * Zero-length AVG_SAVINGS timeline item that holds an average-savings float at one instant; the
 * constructor is private, so create is the only way to build one.
 */
package com.opera.max.ui.v2.timeline;

public final class AvgSavingsSegment extends TimelineItem {
	private final float avgSavings;

	private AvgSavingsSegment(long timeMs, float avgSavings) {
		super(SegmentType.AVG_SAVINGS, timeMs, timeMs);
		this.avgSavings = avgSavings;
	}

	public static AvgSavingsSegment create(long timeMs, float avgSavings) {
		return new AvgSavingsSegment(timeMs, avgSavings);
	}

	public final float getAvgSavings() {
		return this.avgSavings;
	}
}

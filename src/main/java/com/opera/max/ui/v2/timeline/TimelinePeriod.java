package com.opera.max.ui.v2.timeline;

/**
 * Timeline granularity.
 */
public enum TimelinePeriod {
	DAILY, MONTHLY;

	public final boolean isDaily() {
		return this == DAILY;
	}

	public final boolean isMonthly() {
		return this == MONTHLY;
	}
}

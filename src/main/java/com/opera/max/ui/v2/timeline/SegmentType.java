/*
 * Kinds of timeline items; each TimelineItem stores one and delegates its type tests here. Every
 * predicate matches a single constant except isAppUsage, which accepts both stacked and standalone
 * app entries, so code that must treat both alike should use it rather than either narrower test.
 */
package com.opera.max.ui.v2.timeline;

public enum SegmentType {
	GAP,
	APP_STACKED,
	APP_STANDALONE,
	STATE_CHANGE,
	SAVINGS_STATE_CHANGE,
	WIFI_USAGE_PERIOD,
	APP_INSTALLATION,
	SAVINGS_MILESTONE,
	ALL_BACKGROUND_USAGE,
	TOP_STATE,
	AVG_SAVINGS;

	public final boolean isGap() {
		return this == GAP;
	}

	public final boolean isAppStacked() {
		return this == APP_STACKED;
	}

	public final boolean isAppStandalone() {
		return this == APP_STANDALONE;
	}

	public final boolean isAppUsage() {
		return this == APP_STACKED || this == APP_STANDALONE;
	}

	public final boolean isStateChange() {
		return this == STATE_CHANGE;
	}

	public final boolean isSavingsStateChange() {
		return this == SAVINGS_STATE_CHANGE;
	}

	public final boolean isWifiUsagePeriod() {
		return this == WIFI_USAGE_PERIOD;
	}

	public final boolean isAppInstallation() {
		return this == APP_INSTALLATION;
	}

	public final boolean isSavingsMilestone() {
		return this == SAVINGS_MILESTONE;
	}

	public final boolean isBackgroundUsage() {
		return this == ALL_BACKGROUND_USAGE;
	}

	public final boolean isTopState() {
		return this == TOP_STATE;
	}

	public final boolean isAvgSavings() {
		return this == AVG_SAVINGS;
	}
}

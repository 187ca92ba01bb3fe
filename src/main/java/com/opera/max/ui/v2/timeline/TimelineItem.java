/*
 * Base timeline entry: a SegmentType with a start to end range and a padded range that may only be
 * wider. The constructor and extend keep paddedStart at or before start and paddedEnd at or after
 * end, and the padded setters can widen the padded range but never shrink it inside the real one.
 * The type predicates delegate to SegmentType, and duration checks separate short items and long
 * gaps.
 */
package com.opera.max.ui.v2.timeline;

public class TimelineItem {
	SegmentType type;
	long start;
	long end;
	private long paddedStart;
	private long paddedEnd;

	public TimelineItem(long start, long end) {
		this(SegmentType.GAP, start, end);
	}

	/**
	 * Falls back to GAP for a null type and clamps an end before start to start, so a new item
	 * never has a negative duration.
	 */
	protected TimelineItem(SegmentType type, long start, long end) {
		assert type != null && end >= start;
		this.type = type == null ? SegmentType.GAP : type;
		this.paddedStart = this.start = start;
		if(end < start) {
			end = start;
		}

		this.paddedEnd = this.end = end;
	}

	public final boolean isShortStandalone() {
		return this.isShort() && this.type.isAppStandalone();
	}

	/**
	 * Widens the range to cover both ranges, then widens the padded range to match; an item 100 to
	 * 200 extended with 50 to 150 becomes 50 to 200.
	 */
	protected final void extend(long start, long end) {
		this.start = Math.min(start, this.start);
		this.end = Math.max(end, this.end);
		this.paddedStart = Math.min(this.paddedStart, this.start);
		this.paddedEnd = Math.max(this.paddedEnd, this.end);
	}

	/**
	 * Clamps to start so that padding can only reach outward; with start 100, a value of 150
	 * leaves paddedStart at 100.
	 */
	public final void setPaddedStart(long value) {
		this.paddedStart = Math.min(this.start, value);
	}

	public final void setPaddedEnd(long value) {
		this.paddedEnd = Math.max(this.end, value);
	}

	/**
	 * Returns INACTIVE here; subclasses may override this.
	 */
	public CompressionState getStatus() {
		return CompressionState.INACTIVE;
	}

	public final SegmentType getType() {
		return this.type;
	}

	public final boolean isGap() {
		return this.type.isGap();
	}

	public final boolean isLongGap() {
		// Gaps of at least 900000 ms (15 minutes) count as long, while isShort below uses 60000 ms
		// (one minute).
		return this.type.isGap() && this.getDuration() >= 900000L;
	}

	public final boolean isAppStacked() {
		return this.type.isAppStacked();
	}

	public final boolean isAppStandalone() {
		return this.type.isAppStandalone();
	}

	public final boolean isAppUsage() {
		return this.type.isAppUsage();
	}

	public final boolean isBackgroundUsage() {
		return this.type.isBackgroundUsage();
	}

	public final boolean isStateChange() {
		return this.type.isStateChange();
	}

	public final boolean isSavingsStateChange() {
		return this.type.isSavingsStateChange();
	}

	public final boolean isWifiUsagePeriod() {
		return this.type.isWifiUsagePeriod();
	}

	public final boolean isAppInstallation() {
		return this.type.isAppInstallation();
	}

	public final boolean isAvgSavings() {
		return this.type.isAvgSavings();
	}

	public final boolean isSavingsMilestone() {
		return this.type.isSavingsMilestone();
	}

	public final boolean isTopState() {
		return this.type.isTopState();
	}

	public final long getStart() {
		return this.start;
	}

	public final long getEnd() {
		return this.end;
	}

	public final long getPaddedStart() {
		return this.paddedStart;
	}

	public final long getPaddedEnd() {
		return this.paddedEnd;
	}

	public final long getDuration() {
		return this.end - this.start;
	}

	public final boolean isShort() {
		return this.getDuration() < 60000L;
	}
}

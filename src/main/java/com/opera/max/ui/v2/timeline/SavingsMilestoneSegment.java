/*
 * Zero-length SAVINGS_MILESTONE item that wraps a PromptInfo; its getters read the prompt kind and
 * the step value, so they need a non-null info.
 */
package com.opera.max.ui.v2.timeline;

public final class SavingsMilestoneSegment extends TimelineItem {
	private final PromptInfo info;

	public SavingsMilestoneSegment(long samplingTime, PromptInfo info) {
		super(SegmentType.SAVINGS_MILESTONE, samplingTime, samplingTime);
		assert info != null;
		this.info = info;
	}

	public final PromptType getPrompt() {
		return this.info.type;
	}

	public final long getValue() {
		return this.info.value;
	}
}

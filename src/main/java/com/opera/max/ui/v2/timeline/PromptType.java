/*
 * The two prompt kinds RatePromptManager chooses between, with identity tests.
 */
package com.opera.max.ui.v2.timeline;

enum PromptType {
	RATE_US,
	SHARE;

	public final boolean isRateUs() {
		return this == RATE_US;
	}

	public final boolean isShare() {
		return this == SHARE;
	}
}

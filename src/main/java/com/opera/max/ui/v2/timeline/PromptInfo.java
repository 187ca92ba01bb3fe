/*
 * Immutable pair of a prompt kind and the threshold step it reports.
 */
package com.opera.max.ui.v2.timeline;

public final class PromptInfo {
	public final PromptType type;
	public final long value;

	public PromptInfo(PromptType type, long value) {
		this.type = type;
		this.value = value;
	}
}

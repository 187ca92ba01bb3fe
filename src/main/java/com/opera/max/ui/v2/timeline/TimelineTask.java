/*
 * A delayed task that, when executed, calls onUpdate on the TimelineListener given at
 * construction.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.util.DelayedTask;

public final class TimelineTask extends DelayedTask {
	final TimelineBase timeline;
	final TimelineListener refresher;

	public TimelineTask(TimelineBase timeline, TimelineListener refresher) {
		this.timeline = timeline;
		this.refresher = refresher;
	}

	@Override
	protected final void execute() {
		refresher.onUpdate();
	}
}

/*
 * Forwards timeline updates to AppMonthlyFragment.updateVisibility so the empty prompt follows the
 * timeline's contents.
 */
package com.opera.max.ui.v2;

import com.opera.max.ui.v2.timeline.TimelineListener;

final class TimelineEventListener implements TimelineListener {
	final AppMonthlyFragment owner;

	TimelineEventListener(AppMonthlyFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onUpdate() {
		owner.updateVisibility();
	}
}

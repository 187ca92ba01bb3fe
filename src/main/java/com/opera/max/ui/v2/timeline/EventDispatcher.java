/*
 * Routes queued messages to a ValueListener. Message code 0 passes its integer argument to
 * onValueChanged, and trigger only cancels whatever the base handler still has pending.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.util.MessageHandler;

public final class EventDispatcher extends MessageHandler {
	/**
	 * Assertion checks follow TimelineBase's class assertion setting, not this class's own.
	 */
	private static final boolean assertionsOff = !TimelineBase.class
			.desiredAssertionStatus();

	final ValueListener listener;
	final TimelineBase timeline;

	public EventDispatcher(TimelineBase timeline,
			ValueListener listener) {
		this.timeline = timeline;
		this.listener = listener;
	}

	public final void trigger() {
		cancelPending();
	}

	@Override
	protected final boolean onMessage(int what, int timelineIndex) {
		boolean handled = true;
		switch (what) {
		case 0:
			listener.onValueChanged(timelineIndex);
			break;
		// Unknown codes are reported as unhandled, or throw when assertions are enabled.
		default:
			handled = false;
			if (!assertionsOff)
				throw new AssertionError();
			break;
		}
		return handled;
	}
}

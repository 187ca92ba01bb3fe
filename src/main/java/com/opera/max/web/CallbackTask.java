/*
 * Wraps a ChargeUpListener as a DelayedTask whose execute calls onChargeStateChanged, so notices
 * are delivered through post.
 */
package com.opera.max.web;

import com.opera.max.util.DelayedTask;

final class CallbackTask extends DelayedTask {
	final ChargeUpListener callback;

	public CallbackTask(ChargeUpListener callback) {
		this.callback = callback;
	}

	@Override
	protected final void execute() {
		callback.onChargeStateChanged();
	}
}

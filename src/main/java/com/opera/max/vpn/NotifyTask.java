/*
 * A DelayedTask that calls its Callback's onNetworkChanged when it runs. NetworkMonitor creates
 * one per callback and posts it on each broadcast.
 */
package com.opera.max.vpn;

import com.opera.max.util.DelayedTask;

final class NotifyTask extends DelayedTask {
	private final Callback callback;
	final NetworkMonitor owner;

	public NotifyTask(NetworkMonitor owner, Callback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected final void execute() {
		callback.onNetworkChanged();
	}
}

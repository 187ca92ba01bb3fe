/*
 * A DelayedTask that hands a ConnectivityMonitor's network to a listener when it runs.
 */
package com.opera.max.web;

import com.opera.max.util.DelayedTask;

final class NetworkTask extends DelayedTask {
	final ConnectivityMonitor monitor;
	final NetworkChangeListener listener;

	public NetworkTask(ConnectivityMonitor monitor, NetworkChangeListener listener) {
		this.monitor = monitor;
		this.listener = listener;
	}

	@Override
	protected final void execute() {
		// Reads activeNetwork when the task runs, not when it was created.
		listener.onNetworkChanged(monitor.activeNetwork);
	}
}

/*
 * Keeps the network change listeners for one ConnectivityMonitor, wrapping each one in a
 * NetworkTask bound to that monitor; notifyListeners posts every task, and all three operations
 * lock the hub.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

final class ConnectivityListenerHub {
	final ConnectivityMonitor monitor;
	private final List listeners;

	private ConnectivityListenerHub(ConnectivityMonitor connectivityMonitor) {
		this.monitor = connectivityMonitor;
		this.listeners = new ArrayList();
	}

	ConnectivityListenerHub(ConnectivityMonitor connectivityMonitor,
			byte unused) {
		this(connectivityMonitor);
	}

	public final synchronized void addListener(
			NetworkChangeListener networkChangeListener) {
		// Adding the same listener twice makes two tasks, and each removeListener call drops one
		// of them.
		this.listeners.add(new NetworkTask(this.monitor, networkChangeListener));
	}

	public final synchronized boolean removeListener(
			NetworkChangeListener networkChangeListener) {
		boolean removed = false;
		for (int j = 0;; j++) {
			if (j >= this.listeners.size())
				break;
			NetworkTask expandState = (NetworkTask) this.listeners.get(j);
			// Matched by identity, first match only; the task is cancelled as well as dropped from
			// the list.
			if (expandState.listener == networkChangeListener) {
				expandState.cancel();
				this.listeners.remove(j);
				removed = true;
				break;
			}
		}
		return removed;
	}

	public final synchronized void notifyListeners() {
		for (NetworkTask listener : (List<NetworkTask>) listeners) {
			listener.post();
		}
	}
}

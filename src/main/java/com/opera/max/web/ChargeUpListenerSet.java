/*
 * Keeps listeners wrapped in CallbackTask objects; fireAll posts every task and removeCallback
 * cancels and drops one.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

final class ChargeUpListenerSet {
	private final List callbacks;

	private ChargeUpListenerSet() {
		this.callbacks = new ArrayList();
	}

	ChargeUpListenerSet(byte unused) {
		this();
	}

	public final synchronized void fireAll() {
		for (CallbackTask callbacksXTask : (List<CallbackTask>) this.callbacks) {
			callbacksXTask.post();
		}
	}

	/**
	 * Duplicates are not checked, so a listener added twice is posted twice per fireAll.
	 */
	public final synchronized void addCallback(ChargeUpListener callback) {
		this.callbacks.add(new CallbackTask(callback));
	}

	public final synchronized boolean removeCallback(ChargeUpListener callback) {
		boolean found = false;
		for (int i = 0; i < this.callbacks.size(); ++i) {
			CallbackTask task = (CallbackTask) this.callbacks.get(i);
			// Matches by identity and removes only the first matching task, calling cancel on it
			// first.
			if (task.callback == callback) {
				task.cancel();
				this.callbacks.remove(i);
				found = true;
				break;
			}
		}
		return found;
	}
}

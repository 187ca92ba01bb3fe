package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

/**
 * MigrationManager's observers, each wrapped in an ObserverWrapper that is posted to the looper it
 * was made on.
 */
public final class MigrationObservers {
	private final List wrappers = new ArrayList();

	MigrationObservers() {
	}

	public final synchronized void addObserver(ObserverWrapper wrapper) {
		wrappers.add(wrapper);
	}

	/**
	 * Matches by identity, removes the first wrapper of that observer and cancels its pending post.
	 */
	public final synchronized boolean removeObserver(MigrationObserver observer) {
		for (int i = 0; i < wrappers.size(); i++) {
			ObserverWrapper wrapper = (ObserverWrapper) wrappers.get(i);
			if (wrapper.observer == observer) {
				wrapper.cancel();
				// Only the first match goes; an observer added twice needs two calls to remove.
				wrappers.remove(i);
				return true;
			}
		}
		return false;
	}

	final synchronized void notifyObservers() {
		for (ObserverWrapper wrapper : (List<ObserverWrapper>) wrappers) {
			// Each wrapper posts to its own looper, so observers run later there, not under this
			// lock.
			wrapper.post();
		}
	}
}

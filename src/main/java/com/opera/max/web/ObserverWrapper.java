package com.opera.max.web;

import com.opera.max.util.DelayedTask;

/**
 * Posted entry that tells one migration observer, on the looper it was made on, that the
 * migration state changed.
 */
public final class ObserverWrapper extends DelayedTask {
	/**
	 * The observer this entry tells about the change; fixed when the entry is made.
	 */
	final MigrationObserver observer;

	public ObserverWrapper(MigrationObserver observer) {
		this.observer = observer;
	}

	@Override
	protected final void execute() {
		this.observer.onStateChanged();
	}
}

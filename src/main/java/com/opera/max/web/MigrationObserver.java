package com.opera.max.web;

/**
 * Told on its own looper, through an ObserverWrapper, when MigrationManager.state changes.
 */
public interface MigrationObserver {
	/**
	 * The new state is not passed; read MigrationManager.state here.
	 */
	void onStateChanged();
}

package com.opera.max.web;

/**
 * Told by MigrationShutdownHelper whether the app's services stopped for a migration.
 */
interface MigrationCallback {
	/**
	 * False when the service refused, the request could not be sent or no reply came in time.
	 */
	void onServicesShutdown(boolean success);
}

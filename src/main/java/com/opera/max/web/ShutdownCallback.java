package com.opera.max.web;

/**
 * Told once the app's services have stopped.
 */
public interface ShutdownCallback {
	/**
	 * Called from the listener entries the coordinator posts once the VPN has stopped.
	 */
	void onServicesShutdown();
}

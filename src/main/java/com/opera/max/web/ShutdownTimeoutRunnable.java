package com.opera.max.web;

/**
 * Fires when the services did not stop in time.
 */
final class ShutdownTimeoutRunnable implements Runnable {
	private final ShutdownService service;

	ShutdownTimeoutRunnable(ShutdownService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		// Goes through a static method of the service and passes the service itself.
		ShutdownService.notifyShutdownTimedOut(service);
	}
}

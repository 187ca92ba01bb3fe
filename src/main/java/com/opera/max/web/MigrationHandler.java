package com.opera.max.web;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the messages sent to MigrationService's messenger to the service.
 */
final class MigrationHandler extends Handler {
	private final MigrationService service;

	MigrationHandler(MigrationService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		// The handler runs on the looper it was made on; every message goes to the service
		// unfiltered.
		service.handleClientMessage(msg);
	}
}

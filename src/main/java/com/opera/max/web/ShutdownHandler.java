package com.opera.max.web;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the messages sent to ShutdownService's messenger to the service.
 */
final class ShutdownHandler extends Handler {
	private final ShutdownService service;

	ShutdownHandler(ShutdownService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Every message, whatever its contents, goes to the service on this handler's looper.
		service.handleClientMessage(msg);
	}
}

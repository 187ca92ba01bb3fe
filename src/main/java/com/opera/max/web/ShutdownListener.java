package com.opera.max.web;

import com.opera.max.util.TokenedTask;

/**
 * Adapts a ShutdownCallback held as the token into a TokenedTask.
 */
final class ShutdownListener extends TokenedTask {

	public ShutdownListener(ShutdownCallback callback) {
		// The callback is kept as the token; execute() casts it back.
		super(callback);
	}

	@Override
	protected final void execute() {
		((ShutdownCallback) this.token).onServicesShutdown();
	}
}

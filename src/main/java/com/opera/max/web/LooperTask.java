/*
 * Adapts a LooperCallback to DelayedTask: the Looper is passed to the superclass, and execute()
 * calls onLoop().
 */
package com.opera.max.web;

import android.os.Looper;

import com.opera.max.util.DelayedTask;

final class LooperTask extends DelayedTask {

	 final LooperCallback callback;

	 public LooperTask(LooperCallback callback2, Looper looper) {
		super(looper);
		this.callback = callback2;
	}

	@Override
	 protected final void execute() {
		this.callback.onLoop();
	}

}

/*
 * Adapts a TaskCallback to TokenedTask: the callback is kept as the token, and execute() casts it
 * back and calls it.
 */
package com.opera.max.web;

import com.opera.max.util.TokenedTask;

final class TaskCallbackRunner extends TokenedTask {
	
	public TaskCallbackRunner(TaskCallback callback) {
		super(callback);
	}

	@Override
	protected final void execute() {
		((TaskCallback)this.token).execute();
	}

}

/*
 * Adapts an ActionCallback to TokenedTask: the callback is stored as the task's token, and
 * execute() casts it back and calls onAction().
 */
package com.opera.max.web;

import com.opera.max.util.TokenedTask;

final class ActionRunner extends TokenedTask {

	public ActionRunner(ActionCallback callback) {
		super(callback);
	}

	@Override
	protected final void execute() {
		((ActionCallback)this.token).onAction();
	}

}

/*
 * Single-method callback that TaskCallbackRunner runs when its task executes.
 */
package com.opera.max.web;

public interface TaskCallback {
	void execute();
}

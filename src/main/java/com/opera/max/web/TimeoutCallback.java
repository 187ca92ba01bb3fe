/*
 * Called by TimeoutTimer when the end of its time range is reached.
 */
package com.opera.max.web;

public interface TimeoutCallback {
	void onTimeout();
}

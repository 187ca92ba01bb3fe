/*
 * Callback from DirectModeController whenever an input to its direct-mode decision may have
 * changed.
 */
package com.opera.max.web;

public interface DirectModeListener {
	void onDirectModeChanged();
}

/*
 * Single-method callback that LooperTask calls when it executes.
 */
package com.opera.max.web;

public interface LooperCallback {
	void onLoop();
}

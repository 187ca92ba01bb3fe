/*
 * Receives a no-argument notice after BackgroundInfo changes block states.
 */
package com.opera.max.web;

public interface BlockChangeListener {
	void onChanged();
}

package com.opera.max.web;

/**
 * Receives roaming changes; it re-reads the state itself.
 */
public interface RoamingListener {
	void onRoamingChanged();
}

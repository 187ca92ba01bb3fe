/*
 * Listener that NetworkMonitor notifies through NotifyTask after connectivity changes.
 */
package com.opera.max.vpn;

public interface Callback {
	void onNetworkChanged();
}

package com.opera.max.web;

/**
 * Told when another app's VPN appears or goes away; ThirdPartyVpnManager.isActive() gives the
 * new state.
 */
public interface ThirdPartyVpnListener {
	/**
	 * Has no argument; the listener reads the current state itself.
	 */
	void onThirdPartyVpnChanged();
}

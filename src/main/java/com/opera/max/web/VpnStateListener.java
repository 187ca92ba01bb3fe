/*
 * Single-method callback invoked on a VPN state change; the call carries no state itself.
 */
package com.opera.max.web;

public interface VpnStateListener {

	public void onStateChanged();
}

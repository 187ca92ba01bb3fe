package com.opera.max.web;

/**
 * Switch for reporting another app's VPN through ThirdPartyVpnManager.
 */
public final class VpnFeature {
	/**
	 * Public and mutable; true by default, so reporting is on unless turned off.
	 */
	public static boolean enabled = true;
}

package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.opera.max.vpn.NativeVPNRunnerService;
import com.opera.max.vpn.NativeVPNService;

/**
 * Whether the system VPN consent is still needed, through VpnService.prepare. With enabled set
 * (the OEM mode, where the system hands the traffic to the service without a VPN tunnel, so there
 * is no consent and no VPN key to explain) approval is never needed and the service without a
 * tunnel is run.
 */
public final class VpnApprovalChecker {
	/**
	 * Public and mutable; tests set it. It switches both the approval check and the service class.
	 */
	public static boolean enabled = false;

	/**
	 * The consent screen to start, or null when nothing has to be approved.
	 */
	public static Intent getApprovalIntent(Context context) {
		// VpnService.prepare gives null once this app is the prepared VPN, and a consent intent
		// otherwise.
		return enabled ? null : VpnService.prepare(context);
	}

	public static boolean isApprovalRequired(Context context) {
		return getApprovalIntent(context) != null;
	}

	/**
	 * needsApproval and needsVpnApproval both give the same answer as isApprovalRequired.
	 */
	public static boolean needsApproval(Context context) {
		return isApprovalRequired(context);
	}

	public static boolean needsVpnApproval(Context context) {
		return isApprovalRequired(context);
	}

	public static Class<?> getServiceClass() {
		return enabled ? NativeVPNRunnerService.class : NativeVPNService.class;
	}
}

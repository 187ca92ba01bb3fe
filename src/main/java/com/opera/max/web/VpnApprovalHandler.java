package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingsHelper;

/**
 * Used after a reboot that lost the VPN approval when the user chose not to see the approval
 * dialog then. The client is put in the disconnected state, noted as approved before, so the
 * next start of the main screen reconnects and asks for the approval directly. Until then the
 * data reminder suggests turning savings back on.
 */
public final class VpnApprovalHandler {
	private static VpnApprovalHandler instance;

	private final Context appContext;

	private VpnApprovalHandler(Context context) {
		this.appContext = context.getApplicationContext();
	}

	public static synchronized VpnApprovalHandler getInstance(Context context) {
		if (instance == null) {
			instance = new VpnApprovalHandler(context);
		}
		return instance;
	}

	public final void handle() {
		// Noted as approved before the client is marked disconnected, as the class note describes.
		AppSettings.getInstance(appContext).vpnApprovedOnClientDisconnect.setValue(true);
		SettingsHelper.setClientDisconnected(appContext, true);
		// The reminder suggests turning savings back on until the main screen reconnects.
		DataReminder.getInstance(appContext).start();
	}
}

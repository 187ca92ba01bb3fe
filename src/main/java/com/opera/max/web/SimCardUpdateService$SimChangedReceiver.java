/*
 * On each broadcast, starts SimCardUpdateService, but only while VpnStateManager reports the VPN
 * as enabled.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimCardUpdateService$SimChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		VpnStateManager vpnStateManager = VpnStateManager.getInstance(context);
		if (vpnStateManager.isEnabled()) {
			context.startService(new Intent(context, SimCardUpdateService.class));
		}
	}
}

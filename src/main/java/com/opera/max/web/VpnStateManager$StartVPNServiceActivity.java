/*
 * An activity that asks the user for VPN permission through the inherited permission flow. When
 * createIntent launches it as part of VPN startup, the user's decision goes back to the
 * VpnStateManager: approval creates the connect controller, and refusal reports a denial. If it is
 * launched any other way, the decision is ignored.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class VpnStateManager$StartVPNServiceActivity extends VpnPermissionActivity {
	private boolean partOfVpnStartup;

	public VpnStateManager$StartVPNServiceActivity() {
		super(true);
	}

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(),
				VpnStateManager$StartVPNServiceActivity.class);
		intent.setFlags(276856832);
		// This extra is what makes onVpnDecided act; without it, the decision is dropped.
		intent.putExtra("part.of.vpn.startup", true);
		return intent;
	}

	@Override
	public final void onVpnDecided(boolean approved) {
		if (this.partOfVpnStartup) {
			VpnStateManager vpnStateManager = VpnStateManager
					.getInstance(this);
			VpnStateRunnables runnables = vpnStateManager.getStateRunnables();
			if (approved) {
				runnables.stateManager.createConnectController();
			} else {
				VpnStateManager.onVpnPermissionDenied(runnables.stateManager);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean bool;
		if ((intent != null)
				&& (intent.getBooleanExtra("part.of.vpn.startup", false))) {
			bool = true;
		} else {
			bool = false;
		}
		// Set before startRequest, so the flag already holds by the time onVpnDecided can run.
		this.partOfVpnStartup = bool;
		this.permissionFlow.startRequest();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The permission flow is reset whenever the activity stops.
		this.permissionFlow.reset();
	}
}

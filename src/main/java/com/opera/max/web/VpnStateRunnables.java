/*
 * Prebuilt runnables that apply VPN lifecycle events to one VpnStateManager, with a Handler on the
 * main Looper for posting them. The connecting and terminated events forward to the manager's
 * static started and stopped handlers.
 */
package com.opera.max.web;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.opera.max.ui.v2.VpnNotSupportedActivity;

public final class VpnStateRunnables {

	public final VpnStateManager stateManager;
	public final Handler handler;
	public final Runnable connectingRunnable;
	public final Runnable terminatedRunnable;
	public final Runnable unsupportedRunnable;

	public VpnStateRunnables(VpnStateManager manager) {
		this.stateManager = manager;
		// Bound to the main Looper whatever thread constructs this object.
		this.handler = new Handler(Looper.getMainLooper());
		this.connectingRunnable = new Runnable() {

			@Override
			public final void run() {
				VpnStateManager.onVpnStarted(stateManager);
			}

		}
		;
		this.terminatedRunnable = new Runnable() {

			@Override
			public final void run() {
				VpnStateManager.onVpnStopped(stateManager);
			}

		}
		;
		// For an unsupported VPN, the manager is updated and its support flag cleared before
		// listeners are notified, and only then is the activity opened.
		this.unsupportedRunnable = new Runnable() {

			@Override
			public final void run() {
				stateManager.onUnsupported();
				VpnStateManager.clearVpnSupported(stateManager);
				stateManager.notifyListeners();
				Intent myIntent = new Intent(stateManager.context, VpnNotSupportedActivity.class);
				// The new-task flag lets startActivity work when the manager's context is not an
				// Activity.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				stateManager.context.startActivity(myIntent);
			}

		}
		;
	}

}

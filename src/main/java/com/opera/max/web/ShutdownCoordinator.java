package com.opera.max.web;

import android.content.Context;
import android.content.Intent;

import com.opera.max.BoostUIService;
import com.opera.max.util.TaskRegistry;

/**
 * Stops the app's services before another app takes its data over: the UI service and the VPN.
 * The listeners are posted once the VPN has stopped.
 */
final class ShutdownCoordinator implements ActionCallback {
	private static ShutdownCoordinator instance;

	final TaskRegistry listeners = new TaskRegistry();
	private final Context appContext;
	private final VpnStateManager vpnStateManager;
	private boolean stopping;

	private ShutdownCoordinator(Context context) {
		this.appContext = context.getApplicationContext();
		this.vpnStateManager = VpnStateManager.getInstance(appContext);
		// Registered once here, so the coordinator hears every VPN state change from then on.
		this.vpnStateManager.addAction(this);
	}

	static synchronized ShutdownCoordinator getInstance(Context context) {
		if (instance == null) {
			instance = new ShutdownCoordinator(context);
		}
		return instance;
	}

	/**
	 * Asks the services to stop; true while the VPN has not stopped yet.
	 */
	final boolean hasPendingServices() {
		appContext.stopService(new Intent(appContext, BoostUIService.class));
		vpnStateManager.disconnect();
		// Set only while the VPN is still running; onAction then keeps disconnecting until it
		// reports stopped.
		stopping = !vpnStateManager.getRunState().isStopped();
		return stopping;
	}

	/**
	 * Until the VPN has stopped, each change is answered with a disconnect again: the UI service,
	 * still alive while its stop is on its way, turns savings back on when it sees the VPN stopping.
	 */
	@Override
	public final void onAction() {
		if (vpnStateManager.getRunState().isStopped()) {
			stopping = false;
			// Posted whenever a change finds the VPN stopped, whether or not a shutdown was asked
			// for.
			listeners.postAll();
		} else if (stopping) {
			vpnStateManager.disconnect();
		}
	}
}

/*
 * Listens for connectivity broadcasts on the application context from construction until stop. It
 * caches the active NetworkInfo, refreshes it on each broadcast, and the query methods read only
 * that cache. At most one NotifyTask exists at a time, and each broadcast posts it to deliver the
 * change to the current Callback. stop clears the callback and unregisters once; later calls skip
 * the unregister.
 */
package com.opera.max.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkMonitor extends BroadcastReceiver {
	private final ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;
	private boolean registered;
	private NotifyTask notifier;

	public NetworkMonitor(Context context) {
		// The same application context is used in stop, so the receiver unregisters from the
		// context it registered with.
		Context ctx = context.getApplicationContext();
		connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivityManager.getActiveNetworkInfo();

		ctx.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registered = true;
	}

	public static boolean isMobileType(int netType) {
		// WiMAX counts as mobile along with cellular.
		return netType == ConnectivityManager.TYPE_MOBILE || netType == ConnectivityManager.TYPE_WIMAX;
	}

	public final void stop(Context context) {
		// The callback is cleared first so no notification is posted after stopping.
		setCallback(null);
		if (registered) {
			Context ctx = context.getApplicationContext();
			ctx.unregisterReceiver(this);
			registered = false;
		}
	}

	public final void setCallback(Callback callback) {
		if (notifier != null) {
			// The old task is cancelled so a replaced callback does not fire for a pending change.
			notifier.cancel();
			notifier = null;
		}

		if (callback != null)
			notifier = new NotifyTask(this, callback);
	}

	public final boolean isMobileConnected() {
		return networkInfo != null && isMobileType(networkInfo.getType()) && networkInfo.isConnected();
	}

	public final boolean isConnected() {
		return networkInfo != null && networkInfo.isConnected();
	}

	public final boolean isDisconnected() {
		// True only when there is no active network; a network that exists but is not connected is
		// reported as neither connected nor disconnected.
		return networkInfo == null;
	}

	public final int getNetworkType() {
		// -1 means there is no active network.
		return networkInfo != null? networkInfo.getType() : -1;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The cache is refreshed before posting, so the callback reads the new state.
		networkInfo = connectivityManager.getActiveNetworkInfo();

		if (notifier != null)
			notifier.post();
	}
}

/*
 * A plain Service that hosts a VpnController without opening a tunnel: establishTunnel always
 * reports success, getTunnelFd gives -1 and protectSocket refuses every descriptor.
 */
package com.opera.max.vpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class NativeVPNRunnerService extends Service implements VpnHost {
	private VpnController controller = new VpnController(this);

	@Override
	public void onCreate() {
		controller.startVpn();
	}

	@Override
	public void onDestroy() {
		controller.stopVpn();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final Context getContext() {
		return this;
	}

	@Override
	public final boolean protectSocket(int fd) {
		return false;
	}

	@Override
	public final boolean establishTunnel(boolean ipv6) {
		return true;
	}

	@Override
	public final void shutdown() {
		stopSelf();
	}

	@Override
	public final int getTunnelFd() {
		// With no tunnel, runLoop and getNewTunnel both receive -1 from here.
		return -1;
	}
}

/*
 * A VpnService host that owns at most one tunnel descriptor and opens it for VpnController.
 * establishTunnel swaps in each new tunnel. onDestroy stops the controller, which closes the pipes
 * and joins the loop thread, before it closes the tunnel.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class NativeVPNService extends VpnService implements VpnHost {
	private VpnController controller = new VpnController(this);
	private ParcelFileDescriptor tunnel;

	@Override
	public void onCreate() {
		controller.startVpn();
	}

	@Override
	public void onDestroy() {
		controller.stopVpn();
		// Runs after stopVpn, so the loop thread has already been joined when the tunnel it was
		// given is closed.
		closeTunnel();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	private ParcelFileDescriptor openTunnel(boolean v6) {
		ParcelFileDescriptor result = null;

		try {
			VpnService.Builder builder =
				new VpnService.Builder()
					.setMtu(4096)
					.addAddress("198.51.100.111", 32)
					.addRoute("0.0.0.0", 0);
			if (v6) {
				builder.addAddress("fe80:b000:b000::1", 128);
				builder.addRoute("::", 0);
			}
			// VpnService.Builder.establish can itself return null, for example when the app is not
			// prepared as a VPN; establishTunnel treats that like a failure.
			result = builder.establish();
		}
		catch (Exception ex) {
			UsageController.release(getApplicationContext());
		}

		return result;
	}

	private void closeTunnel() {
		if (tunnel != null) {
			try {
				tunnel.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			tunnel = null;
		}
	}

	@Override
	public final Context getContext() {
		return this;
	}

	@Override
	public final boolean protectSocket(int fd) {
		return protect(fd);
	}

	@Override
	public final boolean establishTunnel(boolean ipv6) {
		boolean result;

		ParcelFileDescriptor t = openTunnel(ipv6);

		if (t == null) {
			result = false;
		} else {
			if (tunnel != null) {
				// The old descriptor is detached, not closed, so it stays open after the field is
				// replaced; closing it is left to whoever holds the raw number.
				tunnel.detachFd();
			}
			tunnel = t;
			return true;
		}

		return result;
	}

	@Override
	public final void shutdown() {
		closeTunnel();
		stopSelf();
	}

	@Override
	public final int getTunnelFd() {
		// Gives -1 before the first tunnel opens and after closeTunnel.
		return tunnel != null? tunnel.getFd() : -1;
	}
}

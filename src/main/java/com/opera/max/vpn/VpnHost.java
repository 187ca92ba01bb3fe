/*
 * What VpnController needs from its service: context, tunnel, socket protection, shutdown.
 */
package com.opera.max.vpn;

import android.content.Context;

public interface VpnHost {
	Context getContext();
	boolean protectSocket(int fd);
	boolean establishTunnel(boolean v6);
	void shutdown();
	int getTunnelFd();
}

/*
 * Requests /ping from the BoostConfig server on a background thread, using that same host and port
 * as the HTTP proxy, then acts on the status on the main thread. A 200 cancels the owner's queued
 * trigger, clears its pending flag, and turns off VPN direct mode and the periodic GeoIP check. A
 * 503 calls scheduleNext(false); any other code calls scheduleNext(true).
 */
package com.opera.max.web;

import android.os.AsyncTask;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.vpn.BoostConfig;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

final class ProxyPingTask extends AsyncTask {
	final DelayedTrigger owner;

	ProxyPingTask(DelayedTrigger owner) {
		this.owner = owner;
	}

	private static Integer pingProxy() {
		HttpURLConnection conn = null;
		// Stays 0 when there is no config or when anything throws first, and 0 takes the default
		// branch.
		int responseCode = 0;

		BoostConfig config = BoostConfig.getInstance();
		if (config == null)
			return Integer.valueOf(0);

		try {
			String endpoint = config.server.getHost();
			int port = config.server.getPort();
			final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(endpoint, port));
			conn = (HttpURLConnection) new URL("http://" + endpoint + "/ping").openConnection(proxy);
			conn.setRequestMethod("GET");
			responseCode = conn.getResponseCode();
		} catch (Exception e) {
			// Leftover of a stripped log call
			(new Object[1])[0] = e.getMessage();
		}

		// A connection that was opened is released even when the request failed.
		if (conn != null)
			conn.disconnect();

		return Integer.valueOf(responseCode);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return pingProxy();
	}

	@Override
	protected final void onPostExecute(Object result) {
		Integer pingStatus = (Integer)result;

		switch (pingStatus) {
		case 200:
			DelayedTrigger owner = this.owner;
			owner.handler.removeCallbacks(owner.task);
			owner.pending = false;
			AppSettings.peekInstance().setOption(SettingKey.VPN_DIRECT_MODE, false);
			AppSettings.peekInstance().setOption(SettingKey.PERIODIC_GEOIP_CHECK_ENABLED, false);
			break;
		case 503:
			this.owner.scheduleNext(false);
			break;
		default:
			this.owner.scheduleNext(true);
		}
	}
}

package com.opera.max.vpn;

import com.opera.max.interop.bridge.InteropBridge;
import com.opera.max.interop.bridge.InteropListener;

/**
 * Hands the configured direct packages (BoostConfig, sent with their uids) to the running native
 * loop once the app map has gone out; the native hash check then renews or ends their time.
 */
final class AppServices {
	private static AppServices instance;
	private InteropListener client;

	static synchronized AppServices getInstance() {
		if (instance == null) {
			instance = new AppServices();
		}
		return instance;
	}

	synchronized void attach(InteropListener client) {
		this.client = client;
	}

	synchronized void detach() {
		client = null;
	}

	synchronized void onAppInfoSent() {
		BoostConfig config = BoostConfig.getInstance();
		// Nothing goes out without a listener or a config, or once directExpiry has passed; only
		// onDirectModeHashValid pushes the expiry forward again.
		if (client == null || config == null || System.currentTimeMillis() >= config.directExpiry) {
			return;
		}
		for (String packageName : config.directPackageNames) {
			int uid = InteropBridge.getUidForPackage(packageName);
			// Packages whose uid comes back 0 are not sent.
			if (uid != 0) {
				client.sendStringWithUids(packageName, new int[] { uid });
			}
		}
	}

	void onDirectModeHashValid() {
		BoostConfig config = BoostConfig.getInstance();
		if (config != null) {
			// Each valid hash renews the time by a full directTtl from now.
			config.directExpiry = System.currentTimeMillis() + config.directTtl;
		}
	}

	void onDirectModeHashInvalid() {
		BoostConfig config = BoostConfig.getInstance();
		if (config != null) {
			// Setting the expiry to now ends the direct time at once, so the next onAppInfoSent
			// sends nothing until a valid hash renews it.
			config.directExpiry = System.currentTimeMillis();
		}
	}
}

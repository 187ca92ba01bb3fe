/*
 * Holds the single UsageCollector behind static calls. start initialises InteropBridge and then
 * creates the collector. stop flushes and drops the collector before it shuts the bridge down.
 * recordUsage and recordBlocked need start to have run.
 */
package com.opera.max.vpn;

import android.content.Context;

import com.opera.max.interop.bridge.InteropBridge;
import com.opera.max.interop.bridge.InteropListener;

public class UsageController {
	private static UsageCollector collector;

	public static void start(Context context, InteropListener listener) {
		InteropBridge.initialize(context, listener);

		// A second start without a stop flushes the old collector before replacing it.
		assert collector == null;
		if (collector != null) {
			collector.flushAll();
			collector = null;
		}

		collector = new UsageCollector(context);
	}

	public static void stop(Context context) {
		assert collector != null;
		if (collector != null) {
			// Flushes while the bridge is still initialised, so queued data reaches it.
			collector.flushAll();
			collector = null;
		}

		InteropBridge.shutdown(context);
	}

	public static void release(Context context) {
		InteropBridge.notifyVpnStateChanged(context);
	}

	/**
	 * After stop, or before start, the collector is null and this throws NullPointerException.
	 */
	public static void recordBlocked(int[] uids) {
		collector.queueBlocked(uids);
	}

	public static void recordUsage(long[] data) {
		collector.queueUsage(data);
	}
}

/*
 * Buffers usage records and blocked-uid lists from any thread and publishes them in batches. Each
 * kind has a synchronized list and a DelayedTask. The task is posted when the list goes from empty
 * to one entry and drains everything queued by the time it runs. Flushing decodes usage into
 * per-uid bundles, resolves uids to package names and passes the results to InteropBridge.
 * flushAll cancels both tasks and flushes at once.
 */
package com.opera.max.vpn;

import android.content.Context;

import com.opera.max.interop.DataUsageInterop;
import com.opera.max.interop.UidSet;
import com.opera.max.interop.UsageBundle;
import com.opera.max.interop.bridge.InteropBridge;
import com.opera.max.util.DelayedTask;
import com.opera.max.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsageCollector {
	private final ProcessNameResolver store;
	/**
	 * Each entry is one raw record array; the list is its own lock.
	 */
	private final List<long[]> pendingUsage = new ArrayList<long[]>();
	private final List<int[]> pendingUids = new ArrayList<int[]>();
	private final DelayedTask usageFlusher = new DelayedTask() {
		@Override
		protected final void execute() {
			flushUsage();
		}
	};
	private final DelayedTask blockFlusher = new DelayedTask() {
		@Override
		protected final void execute() {
			flushBlocked();
		}
	};

	public UsageCollector(Context context) {
		this.store = new ProcessNameResolver(context);
	}

	public final void flushAll() {
		usageFlusher.cancel();
		flushUsage();
		blockFlusher.cancel();
		flushBlocked();
	}

	public final void queueUsage(long[] values) {
		// Arrays with fewer than 3 values are dropped; with assertions enabled, the assert fails
		// first.
		boolean valid = values != null && values.length >= 3;
		assert valid;
		if (valid) {
			synchronized (pendingUsage) {
				pendingUsage.add(values);
				// Only the first entry posts the task; later entries wait for the task that is
				// already posted.
				if (pendingUsage.size() == 1) {
					usageFlusher.post();
				}
			}
		}
	}

	public final void queueBlocked(int[] uids) {
		boolean valid = uids != null && uids.length > 0;
		assert valid;
		if (valid) {
			synchronized (pendingUids) {
				pendingUids.add(uids);
				if (pendingUids.size() == 1) {
					blockFlusher.post();
				}
			}
		}
	}

	/**
	 * Drains the queue under the lock, then decodes without holding it, so producers are not
	 * blocked by name resolution.
	 */
	final void flushUsage() {
		List<long[]> usage = new ArrayList<long[]>();
		synchronized (pendingUsage) {
			usage.addAll(pendingUsage);
			pendingUsage.clear();
		}
		UidSet uids = new UidSet();
		for (long[] v: usage) {
			if (v == null || v.length < 3) {
				// A bad array ends the whole flush: the arrays after it, which are already
				// drained, and the map built so far are never published.
				return;
			}
			for (int i = 0; i < v.length; ++i) {
				// Record header: upper 32 bits hold the kind (1 = three values follow, 0 = two), lower 32 bits the uid
				int h = (int) ((v[i] >> 32) & 0xffffffff);
				int l = (int) (v[i] & 0xffffffff);
				// A kind other than 0 or 1, or a negative uid, aborts the flush in the same way.
				boolean valid = (h == 0 || h == 1) && l >= 0;
				assert valid;
				if (!valid) {
					return;
				}
				if ((h & 1) != 0) {
					// Example: {(1L << 32) | 1000, 10, 20, 5} reads uid 1000, up 10, down 20, time
					// 5; a header followed by fewer values than it needs aborts the flush.
					if (!(i + 3 < v.length)) {
						assert false;
						return;
					}
					long up = v[i + 1];
					long down = v[i + 2];
					long time = v[i + 3];
					int uid = DataUsageInterop.clampNonNegative(l);
					UsageBundle bundle = (UsageBundle) uids.uidMap.get(uid);
					if (bundle == null) {
						bundle = new UsageBundle(uid);
						// A new uid enters the map only if its first add returns true; later
						// records for a uid already in the map are added whatever they return.
						if (bundle.extendedUsage.addUsageTotals(up, time, down)) {
							uids.uidMap.put(uid, bundle);
						}
					} else {
						bundle.extendedUsage.addUsageTotals(up, time, down);
					}
					// Together with the loop's ++i this skips the header and its three values,
					// landing on the next header.
					i += 3;
				} else {
					if (!(i + 2 < v.length)) {
						assert false;
						return;
					}
					long up = v[i + 1];
					long down = v[i + 2];
					int uid = DataUsageInterop.clampNonNegative(l);
					UsageBundle bundle = (UsageBundle) uids.uidMap.get(uid);
					if (bundle == null) {
						bundle = new UsageBundle(uid);
						if (bundle.baseUsage.addUsage(up, down)) {
							uids.uidMap.put(uid, bundle);
						}
					} else {
						bundle.baseUsage.addUsage(up, down);
					}
					i += 2;
				}
			}
		}
		// With no bundles, nothing is sent to the bridge.
		if (uids.uidMap.size() != 0) {
			DataUsageInterop.PackageUsageCollection puc = new DataUsageInterop.PackageUsageCollection();
			int[] uidList = uids.getUids();
			String[] packages = resolvePackageNames(uidList);
			assert uidList.length == packages.length;
			for (int i = 0; i < uidList.length; ++i) {
				UsageBundle bundle = (UsageBundle) uids.uidMap.get(uidList[i]);
				assert bundle != null;
				if (bundle != null) {
					// Each package gets two totals: the two-value base figures and the three-value
					// extended figures.
					puc.addPackageUsage(packages[i], bundle.baseUsage.getPrimaryBytes(), bundle.baseUsage.getSecondaryBytes());
					puc.addNamedUsage(packages[i], bundle.extendedUsage.getPrimaryBytes(), bundle.extendedUsage.getExtraBytes(), bundle.extendedUsage.getSecondaryBytes());
				}
			}
			if (!puc.isEmpty()) {
				InteropBridge.restoreUsage(puc);
			}
		}
	}

	final void flushBlocked() {
		Set<Integer> uids = new HashSet<Integer>();
		synchronized (pendingUids) {
			// Merging into a set drops duplicates: {5, 7} and {7, 9} become three uids, in the
			// set's unspecified order.
			for (int[] bunch : pendingUids) {
				for (int uid: bunch) {
					uids.add(uid);
				}
			}
			pendingUids.clear();
		}
		if (!uids.isEmpty()) {
			int j = 0;
			int[] items = new int[uids.size()];
			for (int uid: uids) {
				items[j++] = uid;
			}
			String[] packages = resolvePackageNames(items);
			assert items.length == packages.length;
			InteropBridge.setPackageList(packages);
		}
	}

	/**
	 * result[i] belongs to uids[i]; fillProcessNames gets the same array, and any entry
	 * StringUtils.isEmpty reports as empty falls back to getPackageName for that single uid.
	 */
	private String[] resolvePackageNames(int[] uids) {
		String[] result = InteropBridge.getPackageNames(uids);
		store.fillProcessNames(uids, result);
		for(int i = 0; i < result.length; ++i){
			if(StringUtils.isEmpty(result[i])){
				result[i] = InteropBridge.getPackageName(uids[i]);
			}
		}
		return(result);
	}
}

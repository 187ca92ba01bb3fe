/*
 * Records which app uids have had a data transfer, and the earliest transfer start, in a private
 * preferences file. The constructor rebuilds the in-memory set from the numeric preference keys
 * and reads the stored start time, where -1 means no transfer yet. recordTransfers merges new
 * ranges into both values and writes only what changed. The getters read the cached values under
 * the same lock.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.util.TimeRange;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppsTransferTracker {
	/**
	 * Raw set of boxed uids that mirrors every numeric key in the preferences file.
	 */
	private final Set transferredApps;
	private final SharedPreferences preferences;
	private long firstTransferTime;

	public AppsTransferTracker(Context context) {
		this.transferredApps = new HashSet();
		this.preferences = context.getApplicationContext().getSharedPreferences(
				"com.opera.boost.data_manager_apps_transfer", 0);

		Map<String, ?> everything = this.preferences.getAll();
		if ((everything != null) && (!everything.isEmpty())) {
			Iterator<String> iterator = everything.keySet().iterator();
			while (iterator.hasNext()) {
				String str = (String) iterator.next();
				// The time key shares the file, so it is skipped; any other non-numeric key is
				// dropped by the catch below.
				if (!str.equals("first_transfer")) {
					try {
						int appId = Integer.valueOf(str).intValue();
						this.transferredApps.add(appId);
					} catch (NumberFormatException err) {
						// do nothing
					}
				}
			}
		}
		try {
			this.firstTransferTime = this.preferences.getLong("first_transfer",
					-1);
		} catch (ClassCastException err) {
			this.firstTransferTime = -1;
		}
	}

	public final synchronized long getFirstTransferTime() {
		return firstTransferTime;
	}

	public final synchronized void recordTransfers(
			Map<?, List<RangeEntry>> transfers) {
		// Because the search starts at now, the recorded time is never later than the call: an
		// empty map with nothing stored saves the current time.
		long entryStart = TimeRange.now();
		SharedPreferences.Editor editor = null;

		for (Map.Entry<?, List<RangeEntry>> entry : transfers
				.entrySet()) {
			for (RangeEntry range : entry.getValue()) {
				if (entryStart > range.start) {
					entryStart = range.start;
				}
				int appId = range.filter.getUid();
				if (transferredApps.add(appId)) {
					// The editor is opened lazily, so a call that adds no uid and no earlier time
					// writes nothing.
					if (editor == null) {
						editor = preferences.edit();
					}
					editor.putBoolean(String.valueOf(appId), true);
				}
			}
		}

		// Example: with 5000 stored, ranges starting at 7000 and 4000 give entryStart 4000, which
		// replaces it; ranges all at 6000 leave 5000.
		if ((firstTransferTime == -1) || (entryStart < firstTransferTime)) {
			firstTransferTime = entryStart;
			if (editor == null) {
				editor = preferences.edit();
			}
			editor.putLong("first_transfer", firstTransferTime);
		}

		if (editor != null) {
			editor.apply();
		}
	}

	public final synchronized boolean isTransferred(int appId) {
		return this.transferredApps.contains(appId);
	}
}

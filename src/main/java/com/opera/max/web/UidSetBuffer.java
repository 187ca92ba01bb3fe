/*
 * Records which days had at least one matching record, storing each in-range patch key reduced by
 * TimeRange.startOfDay. The set is installed by takeFrom or setUids, which activate the task.
 * After that, each new day schedules a run, and detach reports the count and clears the pending
 * flags.
 */
package com.opera.max.web;

import com.opera.max.util.TimeRange;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UidSetBuffer extends TrafficTask {
	static final boolean assertionsDisabled = !UsageBase.class
			.desiredAssertionStatus();
	private Set uids;
	private TrafficSelector filter;

	/**
	 * No owner and a null filter, so every timestamp and every record is accepted.
	 */
	public UidSetBuffer() {
		uids = new HashSet();
	}

	public UidSetBuffer(TimeRange owner, TrafficSelector selector) {
		super(owner);
		uids = new HashSet();
		filter = selector;
	}

	/**
	 * Clears the pending flags but keeps the set, returning its size.
	 */
	public final synchronized int detach() {
		clearPending();
		return uids.size();
	}

	public final synchronized void takeFrom(UidSetBuffer buffer) {
		// Precondition: not ready and empty; the source is left with a fresh set.
		if (!assertionsDisabled && (ready || !uids.isEmpty()))
			throw new AssertionError();
		if (!ready) {
			uids = buffer.uids;
			buffer.uids = new HashSet();
			activate();
		}
	}

	public final synchronized void setUids(Set target) {
		if (!assertionsDisabled && (ready || uids.size() != 0))
			throw new AssertionError();
		if (!ready) {
			uids = target;
			activate();
		}
	}

	@Override
	protected final synchronized boolean processUpdates(Map patch) {
		if (!ready)
			return true;

		boolean hasPending = false;
		boolean hasInvalid = false;
		for (Iterator iit = patch.entrySet().iterator(); iit.hasNext();) {
			Map.Entry entry = (Map.Entry) iit.next();
			long timestamp = ((Long) entry.getKey()).longValue();

			if (isAllowed(timestamp)) {
				// The stored value is the day of the patch key (startOfDay), not read from the
				// records.
				long uid = TimeRange.startOfDay(timestamp);
				// A day already present is skipped without scanning its records, so two keys on
				// one day cost one scan.
				if (!uids.contains(uid)) {
					for (Iterator iterator1 = ((List) entry.getValue())
							.iterator(); iterator1.hasNext();) {
						RangeEntry data = (RangeEntry) iterator1.next();
						if (TrafficSelector.matches(filter, data)) {
							// One matching record is enough for the day, so the scan stops there;
							// hasPending turns true only if the set grew.
							hasPending |= uids.add(uid);
							break;
						}
					}
				}

			} else {
				hasInvalid = true;
			}
		}

		if (hasPending) {
			schedule();
		}
		// False on any out-of-range key, which drops this task from TaskRegistry.
		return !hasInvalid;
	}
}

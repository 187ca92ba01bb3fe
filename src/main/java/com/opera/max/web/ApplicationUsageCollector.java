/*
 * Sums received, sent and overhead bytes for one time range and selector. addTotals seeds the sum
 * once from storage. After that, processUpdates adds every selected entry under keys that pass
 * isAllowed, and calls schedule when the sum changed. detach returns a copy and clears the pending
 * flag.
 */
package com.opera.max.web;

import com.opera.max.util.TimeRange;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ApplicationUsageCollector extends TrafficTask {
	private final TrafficCounter totals = new TrafficCounter(0L, 0L, 0L);
	private TrafficSelector filter;

	static final boolean assertionsDisabled =
		!UsageBase.class.desiredAssertionStatus();

	public ApplicationUsageCollector() {
	}

	public ApplicationUsageCollector(TimeRange range, TrafficSelector filter) {
		super(range);
		this.filter = filter;
	}

	public final synchronized TrafficCounter detach() {
		TrafficCounter snapshot = new TrafficCounter(totals.received, totals.sent, totals.overhead);
		this.clearPending();
		return snapshot;
	}

	public final synchronized void addTotals(TrafficCounter seed) {
		if (!assertionsDisabled && (ready || !totals.isEmpty())) {
			throw new AssertionError();
		}

		// A seed that arrives after the task is ready is ignored when assertions are off.
		if (ready)
			return;

		totals.set(seed.getReceived(), seed.getSent(), seed.getOverhead());
		this.activate();
	}

	@Override
	protected final synchronized boolean processUpdates(Map snapshots) {
		if (!ready)
			return true;

		boolean matched = false;
		boolean outOfRange = false;

		Set<Map.Entry> entries = snapshots.entrySet();
		for (Map.Entry entry : entries) {
			long span = (Long)entry.getKey();
			if (this.isAllowed(span)) {
				List<RangeEntry> usages = (List<RangeEntry>)entry.getValue();
				for (RangeEntry usage : usages) {
					boolean accepted = TrafficSelector.matches(filter, usage);
					if (accepted)
						matched |= totals.addCounter(usage.filter);
				}
			} else {
				outOfRange = true;
			}
		}

		if (matched)
			this.schedule();

		// False means some key failed isAllowed; entries under the other keys were still added.
		return !outOfRange;
	}
}

/*
 * Keeps running received, sent and overhead totals of cellular traffic from every update batch. It
 * is active from construction because no stored total is loaded. detach returns a copy and clears
 * the pending flag.
 */
package com.opera.max.web;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CellularUsageCollector extends TrafficTask {
	private final TrafficCounter totals = new TrafficCounter(0L, 0L, 0L);

	public CellularUsageCollector() {
		this.activate();
	}

	public final synchronized TrafficCounter detach() {
		TrafficCounter snapshot = new TrafficCounter(totals.received, totals.sent, totals.overhead);
		this.clearPending();
		return snapshot;
	}

	@Override
	protected final synchronized boolean processUpdates(Map snapshots) {
		boolean changed = false;

		Set<Map.Entry> entries = snapshots.entrySet();
		for (Map.Entry entry : entries) {
			List<RangeEntry> records = (List<RangeEntry>)entry.getValue();
			for (RangeEntry interval : records) {
				if (interval.filter.getCarrier() == CarrierType.CARRIER_CELLULAR &&
					totals.add(interval.filter.getReceived(),
						interval.filter.getSent(),
						interval.filter.getOverhead())) {

					// Entries with uid -1 still add to the totals, but on their own they never
					// trigger schedule.
					if (interval.filter.getUid() != -1) {
						changed = true;
					}
				}
			}
		}

		if (changed)
			this.schedule();

		return true;
	}
}

/*
 * Pairs a time span with a traffic record, and folds itself into a map of per-key lists where each
 * distinct record (by sameRecord) keeps one entry whose counters and span grow with each merge.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RangeEntry {
	public long start;
	public long end;
	public final TrafficRecord filter;
	
	private RangeEntry(long from, long to, TrafficRecord template) {
		this(from, to, template, true);
	}

	/**
	 * With record true the template is copied, so later merges cannot change the caller's record;
	 * with false the object is shared.
	 */
	public RangeEntry(long from, long to, TrafficRecord template, boolean record) {
		start = from;
		end = to;
		if (record)
			filter = new TrafficRecord(template);
		else
			filter = template;		
	}

	public RangeEntry(long timestamp, TrafficRecord template) {
		this(timestamp, timestamp, template);
	}

	public RangeEntry(RangeEntry entry) {
		this(entry.start, entry.end, entry.filter);
	}

	/**
	 * Returns 0 and stores nothing for an empty record, 1 when an entry with the same record
	 * already exists, and 2 when this range was appended or a new list was created for the key.
	 */
	public final int mergeInto(Map entries, long key, boolean createNew) {
		if (filter.isEmpty()) {
			return 0;
		}
		List ranges = (List) entries.get(key);
		if (ranges != null) {
			boolean match = false;
			for (Iterator iterator = ranges.iterator(); iterator.hasNext();) {
				RangeEntry entry = (RangeEntry) iterator.next();
				if (!entry.filter.sameRecord(filter))
					continue;
				match = true;
				if (entry.filter.sameRecord(filter)
						&& ((TrafficCounter) entry.filter)
								.addCounter((TrafficCounter) filter)) {
					// The span widens only if addCounter added a positive amount; for example,
					// 100..200 merged with 150..300 becomes 100..300.
					entry.start = Math.min(entry.start, start);
					entry.end = Math.max(entry.end, end);
				}
				// Only the first entry with the same record is updated.
				break;
			}

			if (!match) {
				ranges.add(createNew ? new RangeEntry(this) : this);
				return 2;
			} else {
				return 1;
			}
		}
		ranges = new ArrayList();
		ranges.add(createNew ? new RangeEntry(this) : this);
		entries.put(key, ranges);
		return 2;
	}
}

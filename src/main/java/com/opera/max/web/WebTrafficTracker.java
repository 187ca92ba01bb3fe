/*
 * Assigns each traffic record a time range, buffers the per-range counts in memory, and flushes
 * them to TrafficDatabase by size or age. recordState stores each network state and hands it to
 * RangePlanner, which classify uses to plan ranges; RangeCache lets download-heavy records reuse a
 * range recently planned for their uid. The read methods build results from the database and then
 * apply the unflushed buffer, so callers see data not yet written. pendingRecords maps a range
 * start time to a list of RangeEntry values, one per distinct record key.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.boostdb.TrafficDatabase;
import com.opera.max.interop.bridge.DirectModeSettings;
import com.opera.max.interop.bridge.DirectOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebTrafficTracker {
    private DirectModeSettings interopState;

    private TrafficDatabase store;
    private final Map pendingRecords = new HashMap();
    /**
     * Bytes classified since the last flush; reaching 256 KiB forces a flush.
     */
    private long bytesSinceFlush;
    /**
     * Time of the oldest unflushed classify call, used for the 60 s age limit.
     */
    private long lastFlushTime;
    private final RangePlanner rangePlanner = new RangePlanner((byte) 0);
    private final RangeCache rangeCache = new RangeCache((byte) 0);

    /**
     * Finds the list for startTime, reusing the list passed in when startTime equals the previous
     * record's start, then merges: a same-key entry gains the record's counts and a later end,
     * otherwise a new entry is appended. A missing list is created and stored in target. The
     * returned list is fed back as entries for the next record.
     */
    private static List mergeRecord(Map target,
                                    long startTime,
                                    long endTime,
                                    TrafficRecord record,
                                    List entries,
                                    long entryTime) {
        final List list;
        if (entries != null && startTime == entryTime) {
            list = entries;
        } else {
            list = (List) target.get(startTime);
        }

        if (list != null) {
            boolean found = false;
            Iterator iterator = list.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    RangeEntry entry = (RangeEntry) iterator.next();
                    if (entry.filter.sameRecord(record)) {
                        entry.filter.addCounter(record);
                        if (endTime > entry.end)
                            entry.end = endTime;
                        found = true;
                        break;
                    }
                } else {
                    break;
                }
            }

            if (!found) {
                RangeEntry entry = new RangeEntry(endTime, record);
                list.add(entry);
            }

            return list;
        } else {
            List newList = new ArrayList();
            RangeEntry newEntry = new RangeEntry(endTime, record);
            newList.add(newEntry);
            target.put(startTime, newList);
            return newList;
        }
    }

    public static void prepare() {

    }

    public WebTrafficTracker(Context context) {
        store = new TrafficDatabase(context);
        interopState = DirectModeSettings.getInstance(context);
    }

    /**
     * Per-app totals from the database, updated with the unflushed buffer.
     */
    public final UidTrafficStore newSnapshot(com.opera.max.util.TimeRange filter,
                                             TrafficSelector selector) {
        UidTrafficStore store1 = new UidTrafficStore(filter, selector);
        store1.restore(store.getPerAppTotals(filter, selector));
        store1.processUpdates(pendingRecords);
        return store1;
    }

    /**
     * Returns only this batch's ranges, while the same entries also go into the pending buffer; a
     * flush check runs at the end.
     */
    public final Map classify(long now, List records) {
        boolean shouldCache;
        if (interopState != null) {
            shouldCache = interopState.getOption(DirectOption.DIRECT_ON_FREE_NETWORK);
        } else {
            shouldCache = true;
        }

        boolean wasEmpty = pendingRecords.size() == 0;

        Map resultMap = new HashMap();
        Iterator iterator = records.iterator();
        List newList = null;

        long lastStartTime = 0L;
        List existingEntries = null;

        while (iterator.hasNext()) {
            TrafficRecord record = (TrafficRecord) iterator.next();
            TimeRange range = null;

            if (record.getReceived() > 0L) {
                // Zero overhead reuses the cached range; checking it first also keeps the division
                // below from dividing by zero.
                boolean useExisting = record.getOverhead() == 0L;

                // Download-heavy traffic reuses the range cached for its uid
                if (!useExisting && record.getReceived() >= (256 << 10)) {
                    // Example: 300,000 bytes received over 10,000 overhead gives 30, at least 25,
                    // so the cached range is reused.
                    long avg = record.getReceived() / record.getOverhead();
                    if (avg >= 25L) {
                        useExisting = true;
                    }
                }

                if (useExisting) {
                    RangeEntry2 cached = null;
                    RangeCache cache = rangeCache;
                    int uid = record.getUid();
                    cached = (RangeEntry2) cache.entries.get(uid);
                    if (cached != null) {
                        // A cached range starting or ending after now is dropped, as happens when
                        // the clock went back.
                        if (cached.range.startTime > now || cached.range.endTime > now) {
                            cache.entries.delete(uid);
                            cached = null;
                        }
                    }

                    if (cached != null) {
                        int secondFlag = record.hasSecondFlag() ? 2 : 0;
                        // Keeps this record's uid and byte counts but takes carrier and roaming
                        // from the cached record, with flag value 1, plus 2 when hasSecondFlag.
                        TrafficRecord newRec = new TrafficRecord(uid, cached.record.getCarrier(), cached.record.getRoaming(), true, 1 + secondFlag, record.getReceived(), record.getSent(), record.getOverhead());
                        cached = new RangeEntry2(cached.range, newRec);
                    }

                    if (cached != null) {
                        range = cached.range;
                        record = cached.record;
                    }
                }
            }

            // No reusable range, so one is planned from the network state history.
            if (range == null) {
                range = rangePlanner.planRange(now, record);
                RangeCache cache = rangeCache;
                // Caches only records with the first flag, on cellular or when the option is
                // false, and either background or from a tracked uid.
                boolean cacheFlag = (record.hasFirstFlag()
                        && (record.getCarrier().isCellular() || !shouldCache)
                        && (record.isBackground() || ApplicationManager.getInstance().isTrackedUid(record.getUid())));

                if (cacheFlag) {
                    int uid = record.getUid();
                    // A range for the current state always replaces the cache; one from an older
                    // state replaces it only when none exists or it starts or ends later.
                    if (!range.isCached) {
                        cache.entries.put(uid, new RangeEntry2(range, record));
                    } else {
                        RangeEntry2 existing = (RangeEntry2) cache.entries.get(uid);
                        if (existing == null || range.startTime > existing.range.startTime || range.endTime > existing.range.endTime) {
                            cache.entries.put(uid, new RangeEntry2(range, record));
                        }
                    }
                }
            }

            // Each map keeps its own shortcut list, but both share lastStartTime because each
            // returned list belongs to that start time in its own map.
            newList = mergeRecord(pendingRecords, range.startTime, range.endTime, record, newList, lastStartTime);
            existingEntries = mergeRecord(resultMap, range.startTime, range.endTime, record, existingEntries, lastStartTime);
            lastStartTime = range.startTime;
            bytesSinceFlush += record.total();
        }

        // Keeps the earliest time the buffer held data, so the age limit counts from its oldest
        // entry.
        this.lastFlushTime = wasEmpty ? now : Math.min(now, this.lastFlushTime);
        this.flushPending(false);
        return resultMap;
    }

    public final Map classifyNow(List records) {
        return classify(com.opera.max.util.TimeRange.now(), records);
    }

    public final void clearStore() {
        this.store.open();
    }

    /**
     * The planner learns the state only after the commit succeeds; endWrite runs either way.
     */
    public final void recordState(NetworkState state) {
        this.store.beginWrite();

        try {
            this.store.insertState(state);
            this.store.commitWrite();
            this.rangePlanner.addRange(state);
        } finally {
            this.store.endWrite();
        }
    }

    /**
     * Unless forced, flushes when 256 KiB (262,144 bytes) have built up, the clock is behind
     * lastFlushTime, or at least 60 s have passed; an empty buffer is never written.
     */
    public final void flushPending(boolean force) {
        if (this.pendingRecords.size() != 0) {
            if (!force) {
                long now = com.opera.max.util.TimeRange.now();
                force = this.bytesSinceFlush >= 256L << 10
                        || now < this.lastFlushTime
                        || now - this.lastFlushTime >= 60 * 1000L;
            }

            if (force) {
                this.store.beginWrite();

                try {
                    Iterator iterator = this.pendingRecords.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        long startTime = ((Long) entry.getKey()).longValue();

                        Iterator listIterator = ((List) entry.getValue()).iterator();
                        while (listIterator.hasNext()) {
                            RangeEntry rangeEntry = (RangeEntry) listIterator.next();
                            store.upsert(startTime, rangeEntry);
                        }
                    }

                    store.commitWrite();
                } finally {
                    store.endWrite();
                }

                // Reached only when the write finished without throwing, so a failed flush keeps
                // the buffer for the next try.
                bytesSinceFlush = 0L;
                pendingRecords.clear();
            }
        }
    }

    /**
     * Database totals plus the pending entries that match the selector and whose start time the
     * filter contains, or all of them when filter is null.
     */
    public final TrafficCounter summarize(com.opera.max.util.TimeRange filter,
                                          TrafficSelector selector) {
        TrafficCounter summary = store.getTotals(filter, selector);

        for (Iterator it = pendingRecords.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();

            if (filter == null || filter.contains(((Long) entry.getKey()).longValue())) {
                for (Iterator recordIt = ((List) entry.getValue()).iterator(); recordIt.hasNext(); ) {
                    RangeEntry rangeEntry = (RangeEntry) recordIt.next();
                    if (TrafficSelector.matches(selector, rangeEntry)) {
                        summary.addCounter(rangeEntry.filter);
                    }
                }
            }
        }

        return summary;
    }

    /**
     * Restores records and states from the database, then applies the pending buffer.
     */
    public final PendingEvents newView(com.opera.max.util.TimeRange filter,
                                       TrafficSelector selector) {
        PendingEvents pendingEvents = new PendingEvents(filter, selector);
        pendingEvents.restore(store.getRecordsByApp(filter, selector), store.getStates(filter));
        pendingEvents.processUpdates(pendingRecords);
        return pendingEvents;
    }

    public final UidSetBuffer newReport(com.opera.max.util.TimeRange filter,
                                        TrafficSelector selector) {
        UidSetBuffer store1 = new UidSetBuffer(filter, selector);
        store1.setUids(this.store.getActiveTimes(filter, selector));
        store1.processUpdates(this.pendingRecords);
        return store1;
    }
}

/*
 * Gathers traffic ranges per time key, plus network-state events, for one owner time range and
 * selector. The task stays idle until copyFrom or restore installs its collections and calls
 * activate. After that, processUpdates merges matching patch ranges through RangeEntry.mergeInto,
 * and both merges and onEvent mark a run as pending. exportTo hands out copies and clears the
 * pending flags.
 */
package com.opera.max.web;

import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PendingEvents extends TrafficTask {
    static final boolean assertionsDisabled = !UsageBase.class.desiredAssertionStatus();
    /**
     * Maps a Long time key to a List of RangeEntry, in the shape built by RangeEntry.mergeInto.
     */
    private Map entries;
    private List events;
    private final TrafficSelector filter;

    public PendingEvents(TimeRange owner, TrafficSelector selector) {
        super(owner);
        entries = new HashMap();
        events = new ArrayList();
        filter = selector;
    }

    @Override
    protected final synchronized void onEvent(NetworkState event) {
        // Events outside the owner's range are dropped; schedule is a no-op while a run is already
        // pending.
        if (isAllowed(event.timestamp)) {
            events.add(event);
            schedule();
        }
    }

    public final synchronized void copyFrom(PendingEvents store) {
        // Precondition: not yet ready and still empty; with assertions off, a call after
        // activation is ignored by the check below.
        if (!assertionsDisabled && (ready || entries.size() != 0))
            throw new AssertionError();
        if (!ready) {
            entries = store.entries;
            events = store.events;
            // The source gets fresh collections, so the two stores share no lists after the
            // handoff.
            store.entries = new HashMap();
            store.events = new ArrayList();
            activate();
        }
    }

    /**
     * Each stored entry is copied through the RangeEntry copy constructor, which also copies its
     * record, and empty lists are skipped. Events are passed as the same objects, and the stored
     * list is kept.
     */
    public final synchronized void exportTo(Map targetEntries, List targetEvents) {
        targetEntries.clear();
        targetEvents.clear();
        for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            List ranges = new ArrayList();

            Iterator iterator1 = ((List) entry.getValue()).iterator();
            while (iterator1.hasNext()) {
                RangeEntry range = (RangeEntry) iterator1.next();
                ranges.add(new RangeEntry(range));
            }

            if (!ranges.isEmpty()) {
                targetEntries.put(entry.getKey(), ranges);
            }
        }
        clearPending();
        targetEvents.addAll(events);
    }

    @Override
    protected final synchronized boolean processUpdates(Map patch) {
        // Before activation every patch counts as valid, so TaskRegistry keeps this task.
        if (!ready) {
            return true;
        }
        boolean hasPending = false;
        boolean hasValid = false;
        boolean hasInvalid = false;
        Iterator iterator = patch.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            long key = ((Long) entry.getKey()).longValue();
            if (isAllowed(key)) {
                Iterator iterator1 = ((List) entry.getValue()).iterator();
                while (iterator1.hasNext()) {
                    RangeEntry range = (RangeEntry) iterator1.next();
                    if (TrafficSelector.matches(filter, range)) {
                        // Result 2 means a new entry was stored, 1 means it merged, and 0 means an
                        // empty record; createNew keeps the patch's own object out of the map.
                        int record = range.mergeInto(entries, key, true);
                        hasPending |= record == 2;
                        hasValid |= record != 0;
                    }
                }
            } else {
                hasInvalid = true;
            }
        }
        if (hasPending) {
            changed = true;
        }
        if (hasValid) {
            schedule();
        }
        // False when any key fell outside the owner's range, which makes TaskRegistry.applyUpdates
        // drop this task.
        return !hasInvalid;
    }

    /**
     * Same contract as copyFrom, but adopts the given collections directly.
     */
    public final synchronized void restore(Map newEntries, List newEvents) {
        if (!assertionsDisabled && (ready || entries.size() != 0)) {
            throw new AssertionError();
        }
        if (!ready) {
            entries = newEntries;
            events = newEvents;
            activate();
        }
    }
}

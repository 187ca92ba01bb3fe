/*
 * Sums matching traffic per uid into a SparseArray of TrafficSample once restore or copyFrom has
 * installed it and activated the task. processUpdates adds clamped counts from in-range patches
 * and schedules a run. find, detach and collect hand out copies, so callers cannot change the
 * stored samples.
 */
package com.opera.max.web;

import android.util.SparseArray;

import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class UidTrafficStore extends TrafficTask {
    static final boolean assertionsDisabled = !UsageBase.class.desiredAssertionStatus();
    /**
     * Keyed by uid; SparseArray keeps keys in ascending order.
     */
    protected SparseArray stats;

    private final TrafficSelector filter;

    public UidTrafficStore(TimeRange owner, TrafficSelector selector) {
        super(owner);
        stats = new SparseArray();
        filter = selector;
    }

    public final synchronized TrafficSample find(int uid) {
        TrafficSample target = (TrafficSample) stats.get(uid);
        // Returns null for an unknown uid.
        return target == null ? null : new TrafficSample(target);
    }

    public final synchronized List detach() {
        List copy = new ArrayList();
        TrafficSample next = null;
        // The list follows ascending uid order; the stored samples stay, and only the pending
        // flags are cleared.
        for (int index = 0; index < stats.size(); index++) {
            TrafficSample current = (TrafficSample) stats.valueAt(index);
            next = new TrafficSample(current
                    .getUid(), current.getReceived(), current.getSent(), current
                    .getOverhead());
            copy.add(next);
        }
        clearPending();
        return copy;
    }

    /**
     * Precondition: not ready and empty; the given array is adopted as it is.
     */
    public final synchronized void restore(SparseArray update) {
        if (!assertionsDisabled && (ready || stats.size() != 0))
            throw new AssertionError();
        if (!ready) {
            stats = update;
            activate();
        }
    }

    public final synchronized void copyFrom(UidTrafficStore store) {
        if (!assertionsDisabled && (ready || stats.size() != 0))
            throw new AssertionError();
        if (!ready) {
            stats = store.stats;
            // The source gets a fresh array, so the two stores share no samples.
            store.stats = new SparseArray();
            activate();
        }
    }

    @Override
    protected final synchronized boolean processUpdates(Map patch) {
        // Before activation every patch counts as valid.
        if (!ready)
            return true;
        boolean hasPending = false;
        boolean hasInvalid = false;
        long received;
        long sent;
        long overhead;
        for (Iterator iit = patch.entrySet().iterator(); iit.hasNext();) {
            Map.Entry entry = (Map.Entry) iit.next();
            if (isAllowed(((Long) entry.getKey()).longValue())) {
                List values = (List) entry.getValue();
                Iterator it = values.iterator();
                while (it.hasNext()) {
                    RangeEntry data = (RangeEntry) it.next();
                    if (TrafficSelector.matches(filter, data)) {
                        int uid = data.filter.getUid();
                        received = data.filter.getReceived();
                        sent = data.filter.getSent();
                        overhead = data.filter.getOverhead();
                        // Negative counts are clamped to zero; for example, received -5 and sent
                        // 20 adds 0 received and 20 sent.
                        if (received < 0L) {
                            received = 0L;
                        }
                        if (sent < 0L) {
                            sent = 0L;
                        }
                        if (overhead < 0L) {
                            overhead = 0L;
                        }
                        // Records whose clamped counts are all zero neither create a sample nor
                        // schedule a run.
                        if (received > 0L
                                || sent > 0L
                                || overhead > 0L) {
                            TrafficSample target = (TrafficSample) stats.get(uid);
                            if (target != null) {
                                target.add(received, sent, overhead);
                            } else {
                                stats.put(uid, new TrafficSample(
                                        uid, received, sent, overhead));
                                // changed is set only when a new uid appears; adding to an
                                // existing sample just schedules.
                                changed = true;
                            }
                            hasPending = true;
                        }
                    }
                }
                // Skips the invalid flag, which is set only for keys outside the owner's range.
                continue;
            }
            hasInvalid = true;
        }
        if (hasPending) {
            schedule();
        }
        return !hasInvalid;
    }

    /**
     * Same result as detach, including clearing the pending flags.
     */
    public final List collect() {
        return detach();
    }
}

/*
 * Represents one app's traffic on the timeline over a time range, keyed by the uid kept in
 * position. Traffic from range entries, samples, other items and plain counters is summed into the
 * single settings counter, while the range-based merges also widen start and end through extend.
 * After construction the compressed and shared flags can only turn on, because merge ORs them in,
 * and getStatus reads compressed to report the item's state.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.RangeEntry;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficSample;

public class AppTimelineItem extends TimelineItem {
    private boolean changed;
    private boolean compressed;
    private final int position;
    private boolean shared;
    private final TrafficCounter settings;

    public AppTimelineItem(boolean isStandalone, long start, long end, int uid, TrafficCounter trafficCounter, boolean compressed, boolean shared) {
        // isStandalone picks APP_STANDALONE; otherwise the item is APP_STACKED.
        super(isStandalone ? SegmentType.APP_STANDALONE : SegmentType.APP_STACKED, start, end);
        // settings starts from TrafficCounter.empty() and then absorbs the given counter, so every
        // later merge adds onto this running total.
        settings = TrafficCounter.empty();
        changed = false;
        position = uid;
        settings.addCounter(trafficCounter);
        this.compressed = compressed;
        this.shared = shared;
    }

    public static AppTimelineItem fromRangeEntry(RangeEntry entry, boolean isCompressible, boolean isShared) {
        return new AppTimelineItem(true, entry.start, entry.end, entry.filter.getUid(), entry.filter, isCompressible, isShared);
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Adds the other item's traffic and widens this item's range to cover it; the other item's
     * compressed and shared flags are not taken over.
     */
    public final void mergeFrom(AppTimelineItem item) {
        settings.addCounter(item.settings);
        extend(item.start, item.end);
    }

    /**
     * Adds traffic without touching the time range; with OR a true flag stays true, e.g.
     * compressed true merged with isCompressible false stays true.
     */
    public final void merge(TrafficSample sample, boolean isCompressible, boolean isShared) {
        settings.addCounter(sample);
        compressed = compressed | isCompressible;
        shared = shared | isShared;
    }

    public final void mergeUsage(RangeEntry t) {
        settings.addCounter(t.filter);
        extend(t.start, t.end);
    }

    public final void mergeSettings(TrafficCounter trafficCounter) {
        settings.addCounter(trafficCounter);
    }

    public final void setChanged(boolean modified) {
        changed = modified;
    }

    public final TrafficCounter getSettings() {
        return settings;
    }

    public final boolean isCompressed() {
        return compressed;
    }

    public final boolean isShared() {
        return shared;
    }

    public final boolean isChanged() {
        return changed;
    }

    @Override
    public final CompressionState getStatus() {
        // App items report COMPRESSED when compressed is set and SAVINGS_OFF otherwise; other
        // segment types defer to the base class.
        if (type.isAppStacked() || type.isAppStandalone()) {
            return compressed ? CompressionState.COMPRESSED : CompressionState.SAVINGS_OFF;
        } else {
            return super.getStatus();
        }
    }
}

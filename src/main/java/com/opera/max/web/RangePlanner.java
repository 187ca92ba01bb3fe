/*
 * Picks the time range a traffic record is counted under, from a most-recent-first list of
 * distinct network states. addRange moves a state to the head; planRange returns a 15-minute
 * window ending at the given time when the record fits the head state, or else a window ending
 * just before the state that followed the newest older match.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;

final class RangePlanner {
    private static final boolean assertionsOff;

    private final List ranges = new ArrayList();

    static {
        assertionsOff = !WebTrafficTracker.class.desiredAssertionStatus();
    }

    private RangePlanner() {
    }

    RangePlanner(byte b) {
        this();
    }

    // Start of the 15-minute window holding time, but not before lowerBound
    private static long alignToWindow(long lowerBound, long time) {
        // Example: time 1,000,000 ms gives 900,000; with lowerBound 950,000 it gives 950,000.
        return Math.max(lowerBound, time - time % 900000L);
    }

    public final TimeRange planRange(long time, TrafficRecord record) {
        if (!assertionsOff) {
            if (ranges.isEmpty())
                throw new AssertionError();
        }

        TimeRange result = null;

        if (!ranges.isEmpty()) {
            NetworkState first = (NetworkState) ranges.get(0);
            // A time before the newest state drops all history and restamps that state at time, so
            // the range start does not exceed time.
            if (time < first.timestamp) {
                first = new NetworkState(time, first.carrier, first.roaming, first.limit, first.vpnActive);
                ranges.clear();
                ranges.add(first);
            }

            if (!record.matchesState(first)) {
                int i = 1;

                while (i < ranges.size()) {
                    NetworkState current = (NetworkState) ranges.get(i);

                    if (record.matchesState(current)) {
                        NetworkState previous = (NetworkState) ranges.get(i - 1);
                        // Example: a match stamped 1,000,000 replaced at 2,000,001 gives end
                        // 2,000,000 and start 1,800,000; the max keeps the end from falling below
                        // the start.
                        long start = alignToWindow(current.timestamp, previous.timestamp - 1L);
                        return new TimeRange(start, Math.max(previous.timestamp - 1L, start), true);
                    }

                    i++;
                }

                // No stored state matches, so the newest state's window is used.
                long start = alignToWindow(first.timestamp, time);
                return new TimeRange(start, time, false);
            }

            long start = alignToWindow(first.timestamp, time);
            result = new TimeRange(start, time, false);
        } else {
            long start = time - time % 900000L;
            result = new TimeRange(start, time, false);
        }

        return result;
    }

    public final void addRange(NetworkState state) {
        if (ranges.isEmpty() || !((NetworkState) ranges.get(0)).sameAs(state)) {
            for (int i = 0; i < ranges.size(); ++i) {
                if (((NetworkState) ranges.get(i)).sameAs(state)) {
                    ranges.remove(i);
                    break;
                }
            }

            ranges.add(0, state);
        }

    }
}

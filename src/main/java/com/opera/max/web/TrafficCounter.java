/*
 * Mutable received, sent and overhead counts; add ignores non-positive offsets, set ignores
 * negative values, and both report whether any field changed.
 */
package com.opera.max.web;

public class TrafficCounter {
	protected long received;
	protected long sent;
	protected long overhead;

	/**
	 * Fields start at zero, so a negative argument leaves that field at zero.
	 */
	public TrafficCounter(long updateReceived, long updateSent, long updateOverhead) {
		set(updateReceived, updateSent, updateOverhead);
	}

	public TrafficCounter(TrafficCounter source) {
		set(source.received, source.sent, source.overhead);

	}

    public static TrafficCounter empty() {
        return new TrafficCounter(0, 0, 0);
    }

    public long total() {
        // Example: received 100, sent 150, overhead 10 gives 110 plus an excess of 50, so 160.
        return getReceivedWithOverhead() + getExcessSent();
    }

    /**
     * Returns false when no offset is positive, which lets RangeEntry.mergeInto leave the span
     * unchanged.
     */
    public boolean add(long offsetReceived, long offsetSent, long offsetOverhead) {
        boolean result = false;
        if (offsetReceived > 0L) {
            result = true;
            received += offsetReceived;
        }
        if (offsetSent > 0L) {
            result = true;
            sent += offsetSent;
        }
        if (offsetOverhead > 0L) {
            result = true;
            overhead += offsetOverhead;
        }
        return result;
    }

    public final boolean addCounter(TrafficCounter offset) {
        return add(offset.received, offset.sent, offset.overhead);
    }

    /**
     * Returns true only if a non-negative value differed from the stored one.
     */
    public final boolean set(long overrideReceived, long overrideSent, long overrideOverhead) {
        boolean result = false;
        if (overrideReceived >= 0L && received != overrideReceived) {
            result = true;
            received = overrideReceived;
        }
        if (overrideSent >= 0L && sent != overrideSent) {
            result = true;
            sent = overrideSent;
        }
        if (overrideOverhead >= 0L && overhead != overrideOverhead) {
            result = true;
            overhead = overrideOverhead;
        }
        return result;
    }

    public final long getReceived() {
        return received;
    }

    public final long getSent() {
        return sent;
    }

    public final long getOverhead() {
        return overhead;
    }

	public final long getReceivedWithOverhead() {
		return overhead + received;
	}

	public final long getExcessSent() {
		return sent > received ? sent - received : 0L;
	}

	public final boolean isEmpty() {
		return received == 0L && sent == 0L && overhead == 0L;
	}

	/**
	 * Share of excess sent in the total, capped at 99; for example, 50 * 100 / 160 truncates to
	 * 31.
	 */
	public final int getPercent() {
		long excessSent = getExcessSent();
		long total = total();

		if (total > 0L && excessSent > 0L) {
			return Math.min(99, (int) (excessSent * 100 / total));
		}
		return 0;
	}

}

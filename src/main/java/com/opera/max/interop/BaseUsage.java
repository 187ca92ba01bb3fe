/*
 * Accumulates two byte totals; addUsage adds only positive arguments and returns true if either
 * was positive, so addUsage(0, 5) raises the second total by 5 and returns true.
 */
package com.opera.max.interop;

public class BaseUsage {
    private long primaryBytes;
    private long secondaryBytes;

    public boolean addUsage(long data, long version) {
        assert data >= 0 && version >= 0;
        boolean changed = false;
        if (data > 0) {
            primaryBytes += data;
            changed = true;
        }
        if (version > 0) {
            secondaryBytes += version;
            return true;
        }
        return changed;
    }

    public final long getPrimaryBytes() {
        return primaryBytes;
    }

    public final long getSecondaryBytes() {
        return secondaryBytes;
    }
}

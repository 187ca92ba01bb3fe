/*
 * Adds a third, extra byte total to BaseUsage.
 */
package com.opera.max.interop;

public class UsageCounter extends BaseUsage {
    private long extraBytes;

    public final long getExtraBytes() {
        return extraBytes;
    }

    @Override
    public final boolean addUsage(long data, long version) {
        boolean changed = super.addUsage(data, version);
        if (data > 0) {
            extraBytes += data;
            return true;
        }
        return changed;
    }

    /**
     * Takes extra separately rather than copying primary; the assert expects extra to be at least
     * primary.
     */
    public final boolean addUsageTotals(long primary, long extra, long secondary) {
        boolean changed = super.addUsage(primary, secondary);
        assert extra >= 0 && extra >= primary;
        if (extra > 0) {
            extraBytes += extra;
            return true;
        }
        return changed;
    }
}

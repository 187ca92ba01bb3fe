package com.opera.max.util;

/**
 * How savings are shown: as a byte count or as a percentage.
 */
public enum DisplayMode {
    BYTES, PERCENTS;

    /**
     * Anything other than BYTES counts as percents.
     */
    public boolean isBytes() {
        return this == BYTES;
    }
}

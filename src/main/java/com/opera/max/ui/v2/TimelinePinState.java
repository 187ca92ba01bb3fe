/*
 * fromValue maps 0 to Default, 1 to PinnedToTop and any other integer, negatives included, to
 * Disabled.
 */
package com.opera.max.ui.v2;

public enum TimelinePinState {
    Default,
    PinnedToTop,
    Disabled;

    public static TimelinePinState fromValue(int value) {
        switch (value) {
        case 0:
            return Default;
        case 1:
            return PinnedToTop;
        default:
            break;
        }

        return Disabled;
    }

}

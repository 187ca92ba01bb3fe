/*
 * Zero-length SAVINGS_STATE_CHANGE item that records a ChargeUpNotifier state and whether it was
 * triggered at that instant.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.ChargeUpNotifier;

public final class SavingsStateChangeSegment extends TimelineItem {
    private final ChargeUpNotifier state;
    private final boolean triggered;

    public SavingsStateChangeSegment(long samplingTime, ChargeUpNotifier notifier_, boolean triggered) {
        super(SegmentType.SAVINGS_STATE_CHANGE, samplingTime, samplingTime);
        assert notifier_ != null;
        // With assertions off, a null notifier falls back to NORMAL, so getState never returns
        // null.
        state = notifier_ == null ? ChargeUpNotifier.NORMAL : notifier_;
        this.triggered = triggered;
    }

    public final ChargeUpNotifier getState() {
        return state;
    }

    public final boolean isTriggered() {
        return triggered;
    }
}

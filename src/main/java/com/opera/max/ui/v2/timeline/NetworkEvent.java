/*
 * Immutable record of a network event: its time, its network type and an active flag, each read
 * through a getter.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.ChargeUpNotifier;

final class NetworkEvent {
    private static final boolean assertionsDisabled = !TimelineBuilder.class.desiredAssertionStatus();
    private final boolean active;
    private final ChargeUpNotifier networkType;
    private final long time;

    public NetworkEvent(long time, ChargeUpNotifier networkType, boolean active) {
        // With assertions enabled for TimelineBuilder's class, a null type throws AssertionError;
        // with them disabled, null becomes ChargeUpNotifier.NORMAL, so getNetworkType never
        // returns null.
        if (!(!assertionsDisabled && networkType == null)) {
            this.time = time;
            if (networkType == null) {
                networkType = ChargeUpNotifier.NORMAL;
            }
            this.networkType = networkType;
            this.active = active;
            return;
        }
        throw new AssertionError();
    }

    public final boolean getActive() {
        return this.active;
    }

    public final ChargeUpNotifier getNetworkType() {
        return this.networkType;
    }

    public final long getTime() {
        return this.time;
    }
}

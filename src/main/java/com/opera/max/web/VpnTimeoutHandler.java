/*
 * Delayed task scheduled for 7000 ms once mobile data is found disabled; running it ends the
 * owner's transition and re-enables mobile data.
 */
package com.opera.max.web;

import android.os.Looper;

import com.opera.max.util.DelayedTask;

final class VpnTimeoutHandler extends DelayedTask {
    final MobileDataController owner;

    @Override
    protected final void execute() {
        this.owner.handleVpnTransitionDone();
    }

    VpnTimeoutHandler(MobileDataController owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }
}

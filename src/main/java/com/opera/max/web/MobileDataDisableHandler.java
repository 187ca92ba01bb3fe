/*
 * Delayed task that, when run on the given looper, calls the owner's handleMobileDataDisabled,
 * which cancels this task again before acting.
 */
package com.opera.max.web;

import android.os.Looper;

import com.opera.max.util.DelayedTask;

final class MobileDataDisableHandler extends DelayedTask {
    final MobileDataController owner;

    @Override
    protected final void execute() {
        this.owner.handleMobileDataDisabled();
    }

    MobileDataDisableHandler(MobileDataController owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }
}

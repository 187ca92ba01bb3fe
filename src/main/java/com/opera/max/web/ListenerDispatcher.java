/*
 * Delivers top-app changes to one ForegroundListener on the looper it was registered with:
 * ForegroundAppPoller sends message what 0 with the new uid in arg2, and cancelPending drops any
 * such message not yet handled.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ListenerDispatcher {
    private static final boolean assertionsOff;

    static {
        // Assertions follow ForegroundAppPoller's assertion status; when they are enabled, any
        // message other than what 0 throws AssertionError.
        assertionsOff = !ForegroundAppPoller.class.desiredAssertionStatus();
    }

    final ForegroundListener listener;

    final Handler handler;

    public ListenerDispatcher(ForegroundListener listener, Looper looper) {
        this.listener = listener;
        this.handler = new Handler(looper, new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                if (!assertionsOff) {
                    if (msg.what != 0) {
                        throw new AssertionError();
                    }
                }

                boolean isHandled;
                if (msg.what == 0) {
                    listener.onTopAppChanged(msg.arg2);
                    isHandled = true;
                } else {
                    isHandled = false;
                }

                return isHandled;
            }
        });
    }

    public final void cancelPending() {
        this.handler.removeMessages(0);
    }
}

/*
 * Wraps a Handler on the creating thread's Looper and passes each message's what and arg1 to
 * onMessage. Its return value tells the Handler whether the message was consumed.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MessageHandler {

    protected abstract boolean onMessage(int what, int arg1);

    public MessageHandler() {
        this(Looper.myLooper());
    }

    private MessageHandler(Looper looper) {
        handler = new Handler(looper, new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                return onMessage(message.what, message.arg1);
            }
        });
    }

    /**
     * Removes only queued messages whose what is 0.
     */
    public final void cancelPending() {
        handler.removeMessages(0);
    }

    public final Handler handler;
}

package com.opera.max.ui.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.web.AppEntry;

/**
 * Keeps one notifier per process, created on first use; getInstance is not synchronized, so it is
 * meant to be called from one thread.
 */
final class AppBlockedNotifier {
    // Lazily created singleton instance, and its static getInstance() accessor
    static AppBlockedNotifier instance;

    static AppBlockedNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new AppBlockedNotifier(context);
        }
        return instance;
    }

    // Application context, so the singleton does not hold on to an activity.
    final Context context;
    // Elapsed realtime of the last block notification, keyed by app uid
    final SparseArray<Long> timestamps = new SparseArray<Long>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    AppBlockedNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Repeat notifications show the toast again but leave the uid's timestamp and the entry's
     * temp-blocked flag untouched.
     */
    public final void notifyAppBlocked(final AppEntry entry, boolean isRepeat) {
        if (!isRepeat) {
            timestamps.put(entry.getUid(), SystemClock.elapsedRealtime());
        }
        // The toast is posted to the main looper, so this method may be called from any thread.
        handler.post(new Runnable() {
            @Override public final void run() {
                final CharSequence contentText = AppBlockedDialogActivity.buildContentText(context, entry);
                final Toast toast = ToastUtils.makeToast(context, contentText, TextView.BufferType.SPANNABLE);
                toast.show();
            }
        });
        if (!isRepeat) {
            entry.setTempBlocked(true);
        }
    }
}

/*
 * Counts background cellular traffic after start and, once at least 2 MiB has built up, posts a
 * reminder toast on the main thread if VPN approval is still required. Reminders are spaced out:
 * the first comes no sooner than 15 minutes after start, each later one waits a growing number of
 * hours, and the fifth ends the cycle through stop. One shared instance holds the state, and its
 * instance methods are synchronized on it.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.ui.v2.ToastUtils;

public final class DataReminder {
    final Context appContext;

    private boolean reminderShown;
    private long nextRemindTime;
    private int reminderCount;
    private long bytesCounted;

    private static DataReminder instance;

    private DataReminder(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Lazily creates the single instance; later calls ignore their context argument.
     */
    public static synchronized DataReminder getInstance(Context context) {
        if (instance == null) {
            instance = new DataReminder(context);
        }

        return instance;
    }

    public static void showReminder(Context context) {
        Toast toast = ToastUtils.makeToast(
                context,
                context.getString(R.string.v2_vpn_reminder_generic));
        toast.show();
    }

    public final synchronized void start() {
        if (!reminderShown) {
            reminderShown = true;
            long now = SystemClock.elapsedRealtime();
            nextRemindTime = now + 15 * 60 * 1000L;
        }
    }

    public final synchronized void onRecord(TrafficRecord record) {
        if (this.reminderShown) {
            if (record.getCarrier().isCellular()
                    && record.isBackground()) {
                bytesCounted += record.total();
            }

            // 2 << 20 is 2,097,152 bytes; the count only resets in stop, so once it is reached
            // every further nonzero background cellular record can trigger a reminder when the
            // time allows.
            if (bytesCounted >= 2 << 20
                    && record.total() > 0L
                    && record.getCarrier().isCellular()
                    && record.isBackground()) {
                long now = SystemClock.elapsedRealtime();
                if (now >= nextRemindTime) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            if (VpnApprovalChecker.isApprovalRequired(appContext)) {
                                showReminder(appContext);
                            }
                        }
                    });
                    reminderCount++;

                    if (reminderCount == 5) {
                        stop();
                    } else {
                        // After the nth reminder the next one waits n times six hours: 6 h after
                        // the first, 12 h after the second, up to 24 h after the fourth.
                        nextRemindTime = now + reminderCount * 6L * 60L * 60L * 1000L;
                    }
                }
            }
        }
    }

    public final synchronized void stop() {
        if (reminderShown) {
            reminderShown = false;
            bytesCounted = 0L;
            nextRemindTime = 0L;
            reminderCount = 0;
        }
    }
}

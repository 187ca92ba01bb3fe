/*
 * Keeps per-app sessions that expire fifteen minutes after their last start. lastActivity maps app
 * ids to the uptime of their last startSession, and the handler queues one expiry message, for the
 * oldest session. When it fires, the app is dropped and reported expired and the next oldest is
 * queued; with none left, foreground polling stops. While sessions exist, top-app changes from
 * ForegroundAppPoller go to the listener's onAppActive.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SessionTracker implements ForegroundListener {
    private static final long sessionTimeoutMs;
    private final Context appContext;
    /**
     * The app the queued expiry is for; getActiveAppId trusts it only while a message is queued.
     */
    private int activeAppId;
    private final SessionExpiryListener expiryListener;
    private final SparseArray lastActivity = new SparseArray();
    private final Looper looper;
    /**
     * Whether this tracker is registered with the poller; it keeps the tracker from being added or
     * removed twice.
     */
    private boolean expiryScheduled = false;
    private final Handler handler;

    public SessionTracker(Context context, SessionExpiryListener listener, Looper looper) {
        this.appContext = context;
        this.looper = looper;
        this.expiryListener = listener;
        // Expiry messages use what 0 with the app id in arg1; any other message returns false,
        // unhandled.
        this.handler = new Handler(looper, new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                assert msg.what == 0;
                boolean handled;
                handled = false;
                if (msg.what == 0) {
                    SessionTracker.this.expireSession(msg.arg1);
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void scheduleExpiry(int appId, long delayMs) {
        this.activeAppId = appId;
        // Any earlier expiry is removed first, so at most one is ever queued.
        cancelExpiry();
        Handler handler = this.handler;
        handler.sendMessageDelayed(handler.obtainMessage(0, appId, 0), delayMs);
    }

    // -3 means no session is waiting to expire.
    private int getActiveAppId() {
        if (hasPendingExpiry()) {
            return this.activeAppId;
        }
        return -3;
    }

    private void cancelExpiry() {
        this.handler.removeMessages(0);
    }

    private boolean hasPendingExpiry() {
        return this.handler.hasMessages(0);
    }

    /**
     * Queues expiry for the smallest timestamp, the session idle longest, after what remains of
     * the timeout. Example: a start 10 minutes ago gives 5 minutes, 300000 ms; a start 20 minutes
     * ago gives -5, clamped to 0, so it fires at once.
     */
    private void scheduleNextExpiry() {
        int nextAppId;
        cancelExpiry();
        nextAppId = -3;
        long nextTimestamp = 0;
        for (int i = 0; i < this.lastActivity.size(); i++) {
            long timestamp = ((Long) this.lastActivity.valueAt(i)).longValue();
            if (nextAppId == -3 || timestamp < nextTimestamp) {
                nextAppId = this.lastActivity.keyAt(i);
                nextTimestamp = timestamp;
            }
        }
        if (nextAppId != -3) {
            long nextExpiry = sessionTimeoutMs - (SystemClock.uptimeMillis() - nextTimestamp);
            long expiry = nextExpiry < 0 ? 0 : nextExpiry;
            scheduleExpiry(nextAppId, expiry);
        } else {
            (new Object[1])[0] = "No more sessions";
            // No sessions left: stop polling and unregister from foreground changes.
            ForegroundAppPoller poller = ForegroundAppPoller.getInstance(this.appContext);
            poller.stopPolling();
            assert this.expiryScheduled;
            if (this.expiryScheduled) {
                poller.removeListener(this);
                this.expiryScheduled = false;
            }
        }
    }

    final synchronized void expireSession(int appId) {
        (new Object[1])[0] = "Session for appId=" + appId + " has expired";
        // Drops the app only if it is tracked and no expiry for it has been queued again, as
        // happens when it restarted after this message left the queue.
        if (this.lastActivity.get(appId) != null && getActiveAppId() != appId) {
            this.lastActivity.delete(appId);
            this.expiryListener.onAppExpired(appId);
        }
        scheduleNextExpiry();
    }

    /**
     * Returns null, not an empty set, when no session exists.
     */
    public final synchronized Set getActiveAppIds() {
        Set appIds;
        if (this.lastActivity.size() == 0) {
            appIds = null;
        } else {
            appIds = new HashSet();
            for (int i = 0; i < this.lastActivity.size(); i++) {
                appIds.add(this.lastActivity.keyAt(i));
            }
        }
        return appIds;
    }

    @Override
    public final synchronized void onTopAppChanged(int appId) {
        this.expiryListener.onAppActive(appId);
    }

    public final void trackApp(int appId) {
        startSession(appId);
    }

    public final synchronized void startSession(int appId) {
        (new Object[1])[0] = "(Re)start session " + appId;
        this.lastActivity.put(appId, Long.valueOf(SystemClock.uptimeMillis()));
        // No queued expiry means no session was running: queue the full timeout, register with the
        // poller once, and restart polling.
        if (!hasPendingExpiry()) {
            scheduleExpiry(appId, sessionTimeoutMs);
            (new Object[1])[0] = "First sessions started, appId=" + appId;
            ForegroundAppPoller poller = ForegroundAppPoller.getInstance(this.appContext);
            assert !this.expiryScheduled;
            if (!this.expiryScheduled) {
                poller.addListener(this, this.looper);
                this.expiryScheduled = true;
            }
            poller.resetAndStart();
        } else if (appId == getActiveAppId()) {
            scheduleNextExpiry();
        }
    }

    /**
     * Ends a session without calling onAppExpired. Unknown ids do nothing, and only removing the
     * queued app needs a reschedule.
     */
    public final synchronized void stopSession(int appId) {
        if (this.lastActivity.get(appId) != null) {
            (new Object[1])[0] = "Stop session " + appId;
            this.lastActivity.delete(appId);
            if (getActiveAppId() == appId) {
                scheduleNextExpiry();
            }
        }
    }

    static {
        sessionTimeoutMs = TimeUnit.MINUTES.toMillis(15);
    }
}

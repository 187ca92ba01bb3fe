/*
 * Tracks which app uid is in the foreground, polls it on a Timer while the screen is on, and tells
 * registered listeners when it changes. A screen broadcast receiver pauses polling on screen off
 * and resumes it on screen on, but only after resetAndStart has moved the state out of
 * POLL_STOPPED; stopPolling returns it there. Each tick reads the top task through queryTopApp,
 * which reuses its answer for a short while, and posts the previous and new uid to every
 * ListenerDispatcher. Field state is guarded by the instance lock and the listener list by its own
 * lock, and the methods here do not take both together.
 */
package com.opera.max.web;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ForegroundAppPoller {
    private static ForegroundAppPoller instance;

    private final ActivityManager activityManager;
    private final ApplicationManager appManager;

    /**
     * Written by the screen receiver and read by resetAndStart and isScreenOn2 under the instance
     * lock.
     */
    boolean screenOn;
    /**
     * -3 is the value used when no top app uid could be resolved.
     */
    private int cachedTopApp = -3;
    long lastQueryTime;
    /**
     * False right after resetAndStart so the first tick always notifies; every notifying tick sets
     * it true.
     */
    boolean pendingRefresh;
    int lastTopApp = -3;
    private final List listeners = new ArrayList();
    private PollState pollState = PollState.POLL_STOPPED;
    private Timer pollTimer;

    private ForegroundAppPoller(Context context) {
        Context appContext = context.getApplicationContext();
        activityManager = (ActivityManager) appContext.getSystemService("activity");
        appManager = ApplicationManager.getInstance(context);

        BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    synchronized (ForegroundAppPoller.this) {
                        screenOn = true;
                    }
                    resumePolling();
                } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    synchronized (ForegroundAppPoller.this) {
                        screenOn = false;
                    }
                    pausePolling();
                }
            }
        };

        PowerManager pm = (PowerManager) context.getSystemService("power");
        screenOn = pm.isScreenOn();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        appContext.registerReceiver(screenReceiver, filter);
    }

    // Reuses the last answer for up to 5 seconds unless forced
    synchronized int queryTopApp(int flags, boolean forceQuery) {
        int topApp;

        if (forceQuery || TimeRange.now() >= this.lastQueryTime + 5000L) {
            List runningTasks = null;
            try {
                runningTasks = activityManager.getRunningTasks(1);
            } catch (Exception e) {
            }

            if (runningTasks != null &&
                    runningTasks.size() > 0 &&
                    runningTasks.get(0) != null &&
                    ((ActivityManager.RunningTaskInfo) runningTasks.get(0)).topActivity != null) {
                String packageName = ((ActivityManager.RunningTaskInfo) runningTasks.get(0)).topActivity.getPackageName();
                // The package name is mapped to an app entry with the caller's flags; an unknown
                // package gives -3 as well.
                AppEntry entry = appManager.getApp(packageName, flags);
                topApp = entry != null ? entry.getUid() : -3;
            } else {
                topApp = -3;
            }

            // The timestamp and cache are updated even when the lookup failed, so a -3 answer is
            // also reused for the next five seconds.
            lastQueryTime = TimeRange.now();
            cachedTopApp = topApp;
        } else {
            topApp = cachedTopApp;
        }

        return topApp;
    }

    public static synchronized ForegroundAppPoller getInstance(Context context) {
        if (instance == null) {
            instance = new ForegroundAppPoller(context);
        }

        return instance;
    }

    /**
     * Replaces any previous timer so only one polling timer runs; the first tick comes at once or
     * after 5 s, then every 5 s.
     */
    private void schedulePolling(boolean checkNow) {
        if (pollTimer != null) {
            pollTimer.cancel();
        }

        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                int prevApp;
                long lastQuery;
                boolean pendingRefresh;

                // Copies the shared fields under the lock, then queries and notifies outside it,
                // so the listener lock is taken without holding the instance lock.
                synchronized (ForegroundAppPoller.this) {
                    prevApp = ForegroundAppPoller.this.lastTopApp;
                    lastQuery = ForegroundAppPoller.this.lastQueryTime;
                    pendingRefresh = ForegroundAppPoller.this.pendingRefresh;
                }

                // More than 2.5 s since the last query forces a fresh read; otherwise queryTopApp
                // may return its cached uid, which is at most 5 s old.
                boolean needsQuery = TimeRange.now() - lastQuery
                        > 2500L;

                int topApp = queryTopApp(3, needsQuery);

                // Notifies on the first tick after resetAndStart, then only when the uid differs
                // from the last one sent.
                if (!pendingRefresh || prevApp != topApp) {
                    synchronized (ForegroundAppPoller.this) {
                        ForegroundAppPoller.this.lastTopApp = topApp;
                        ForegroundAppPoller.this.pendingRefresh = true;
                    }

                    notifyListeners(prevApp, topApp);
                }
            }
        }, checkNow ? 0L : 5000L, 5000L);
    }

    /**
     * Same top-task lookup as queryTopApp but without caching or uid mapping; returns null when no
     * top activity is found or the lookup throws.
     */
    public static String getTopPackage(Context context) {
        List runningTasks = null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService("activity");
            runningTasks = am.getRunningTasks(1);
        } catch (Exception e) {
        }

        if (runningTasks != null &&
                runningTasks.size() > 0 &&
                runningTasks.get(0) != null &&
                ((ActivityManager.RunningTaskInfo) runningTasks.get(0)).topActivity != null) {
            return ((ActivityManager.RunningTaskInfo) runningTasks.get(0)).topActivity.getPackageName();
        } else {
            return null;
        }
    }

    /**
     * Only a running poll can be paused; a stopped poller stays stopped.
     */
    final synchronized void pausePolling() {
        if (pollState != PollState.POLL_PAUSED &&
                pollState != PollState.POLL_STOPPED) {
            cancelTimer();
            pollState = PollState.POLL_PAUSED;
        }
    }

    /**
     * Only a paused poll resumes, with an immediate first tick; a stopped poller ignores
     * screen-on.
     */
    final synchronized void resumePolling() {
        if (pollState != PollState.POLL_STARTED &&
                pollState != PollState.POLL_STOPPED) {
            schedulePolling(true);
            pollState = PollState.POLL_STARTED;
        }
    }

    private void cancelTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Each dispatcher first drops its own undelivered change, so a slow looper receives only the
     * latest one; arg1 carries the old uid and arg2 the new one.
     */
    public final void notifyListeners(int oldApp, int newApp) {
        synchronized (this.listeners) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                ListenerDispatcher dispatcher = (ListenerDispatcher) iterator.next();
                dispatcher.cancelPending();
                dispatcher.handler.sendMessage(dispatcher.handler.obtainMessage(0, oldApp, newApp));
            }
        }
    }

    /**
     * Matches by identity and removes only the first dispatcher wrapping the listener, cancelling
     * its queued message.
     */
    public final void removeListener(ForegroundListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                ListenerDispatcher dispatcher = (ListenerDispatcher) this.listeners.get(i);
                if (dispatcher.listener == listener) {
                    dispatcher.cancelPending();
                    this.listeners.remove(i);
                    break;
                }
            }
        }
    }

    public final void addListener(ForegroundListener listener, Looper looper) {
        synchronized (this.listeners) {
            ListenerDispatcher dispatcher = new ListenerDispatcher(listener, looper);
            this.listeners.add(dispatcher);
        }
    }

    public final synchronized boolean isScreenOn2() {
        return screenOn;
    }

    public final int getCurrentAppType() {
        return this.queryTopApp(3, false);
    }

    public final AppChangeChecker newChecker() {
        return new AppChangeChecker(this, (byte) 0);
    }

    /**
     * Takes a fresh baseline uid and clears pendingRefresh; ticks begin after 5 s when the screen
     * is on, otherwise polling waits paused for screen-on. Does nothing if already started.
     */
    public final synchronized void resetAndStart() {
        if (pollState != PollState.POLL_STARTED) {
            lastTopApp = queryTopApp(3, true);
            pendingRefresh = false;
            if (screenOn) {
                pollState = PollState.POLL_STARTED;
                schedulePolling(false);
            } else {
                pollState = PollState.POLL_PAUSED;
            }
        }
    }

    public final synchronized void stopPolling() {
        if (pollState != PollState.POLL_STOPPED) {
            cancelTimer();
            pollState = PollState.POLL_STOPPED;
        }
    }

}

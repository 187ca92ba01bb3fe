/*
 * Runs one WebTrafficManager application-usage session and relays its reports to StatsCallbacks.
 * start registers a settings listener and opens the session, a SHOW_WIFI_TRAFFIC change reopens it
 * so the carrier types are read again, and stop disposes it. The session stays active only while a
 * callback is registered, and getStats detaches its counts.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.NoOpSettingListener;
import com.opera.max.ui.v2.SettingKey;

import java.util.Iterator;

public class WebStatsMonitor {
    private static WebStatsMonitor instance = null;
    private final Context appContext;
    final StatsCallbackRegistry callbacks;
    private Scheduler sessionListener;
    ApplicationUsageCollector sessionHandle;
    private final NoOpSettingListener uiListener;

    private WebStatsMonitor(Context context) {
        this.callbacks = new StatsCallbackRegistry(this);
        this.sessionListener = new Scheduler() {
            @Override
            public final void onTask(TrafficTask source) {
                // Reports from an earlier, disposed session are ignored.
                if (source == WebStatsMonitor.this.sessionHandle) {
                    WebStatsMonitor.this.callbacks.notifyCallbacks();
                }
            }
        };
        this.uiListener = new NoOpSettingListener() {
            @Override
            public final void onOptionChanged(SettingKey key, boolean state) {
                if (key == SettingKey.SHOW_WIFI_TRAFFIC) {
                    assert WebStatsMonitor.this.isRunning();
                    // A late setting change must not reopen a stopped monitor.
                    if (WebStatsMonitor.this.isRunning()) {
                        WebStatsMonitor.this.restartSession();
                    }
                }
            }
        };
        this.appContext = context.getApplicationContext();
    }

    /**
     * Lazy and unlocked; later calls reuse the first context's application context.
     */
    public static WebStatsMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new WebStatsMonitor(context);
        }
        return instance;
    }

    /**
     * Disposes the old session first so only one handle exists. If the new one is active after
     * syncing, callbacks hear at once instead of waiting for its first report.
     */
    final void restartSession() {
        stopSession();
        this.sessionHandle = WebTrafficManager.getOrCreate(this.appContext).requestApplicationUsage(null, TrafficSelector.forHosts(AppSettings.getInstance(this.appContext).getDefaultCarrierTypes()), this.sessionListener);
        syncSubscription();
        if (this.sessionHandle.isActive()) {
            this.callbacks.notifyCallbacks();
        }
    }

    private void stopSession() {
        if (this.sessionHandle != null) {
            this.sessionHandle.dispose();
            this.sessionHandle = null;
        }
    }

    // Keeps the session enabled exactly while some callback wants updates.
    private void syncSubscription() {
        // Nothing to do while stopped; restartSession syncs after opening.
        if (this.sessionHandle != null) {
            boolean subscribed = this.sessionHandle.isActive();
            boolean required = false;
            Iterator it = this.callbacks.entries.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (((StatsCallbackEntry) it.next()).isEnabled()) {
                        required = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            // Because isEnabled is true for every entry, required means the list is not empty, and
            // setActive(!subscribed) flips the session to match.
            if (subscribed != required) {
                this.sessionHandle.setActive(!subscribed);
            }
        }
    }

    final boolean isRunning() {
        return this.sessionHandle != null;
    }

    /**
     * The guard keeps a second start from registering the settings listener twice.
     */
    public final void start() {
        assert !isRunning();
        if (!isRunning()) {
            AppSettings.getInstance(this.appContext).addListener(this.uiListener);
            restartSession();
        }
    }

    /**
     * Callbacks added while stopped are kept and counted when start syncs.
     */
    public final void addCallback(StatsCallback callback) {
        StatsCallbackRegistry statsCallbackRegistry = this.callbacks;
        statsCallbackRegistry.entries.add(new StatsCallbackEntry(callback));
        statsCallbackRegistry.owner.syncSubscription();
    }

    public final void stop() {
        assert isRunning();
        if (isRunning()) {
            stopSession();
            AppSettings.getInstance(this.appContext).removeListener(this.uiListener);
        }
    }

    public final void removeCallback(StatsCallback callback) {
        StatsCallbackRegistry statsCallbackRegistry = this.callbacks;
        int i = 0;
        while (true) {
            if (i >= statsCallbackRegistry.entries.size()) {
                return;
            }
            StatsCallbackEntry e = (StatsCallbackEntry) statsCallbackRegistry.entries.get(i);
            // Reference match: the first matching entry is cancelled, removed and resynced, so
            // removing the last callback deactivates the session. Unknown callbacks are ignored.
            if (e.callback == callback) {
                e.cancel();
                statsCallbackRegistry.entries.remove(i);
                statsCallbackRegistry.owner.syncSubscription();
                return;
            }
            i++;
        }
    }

    /**
     * Returns an empty counter when stopped.
     */
    public final TrafficCounter getStats() {
        if (this.sessionHandle != null) {
            return this.sessionHandle.detach();
        }
        return TrafficCounter.empty();
    }
}

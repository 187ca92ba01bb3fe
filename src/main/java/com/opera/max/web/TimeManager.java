/*
 * A process-wide registry of time change listeners, plus an uptime clock. The listeners sit in a
 * list locked through its own monitor. dispatchTimeChange, called from the date and time receiver,
 * posts the event mask to each listener's handler, so process runs on that handler's thread.
 */
package com.opera.max.web;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class TimeManager {
    private static TimeManager instance;
    final List listeners = new ArrayList();
    /**
     * elapsedRealtime is monotonic and keeps counting in deep sleep, so clock and time zone
     * changes do not affect getElapsedTime.
     */
    private final long startTime = SystemClock.elapsedRealtime();

    private TimeManager() {
        // disallow public construction
    }

    public static synchronized TimeManager getInstance() {
        if (instance == null) {
            instance = new TimeManager();
        }

        return instance;
    }

    // Posts the change mask to every listener on its own handler.
    static void dispatchTimeChange(TimeManager manager, final int eventMask) {
        // The lock is held only while posting; each process call runs later, outside it.
        synchronized (manager.listeners) {
            for (final IndexedTask listener : (List<IndexedTask>) manager.listeners) {
                listener.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.process(eventMask);
                    }
                });
            }
        }
    }

    /**
     * Returns null before the first getInstance; unlike getInstance, it never creates an instance.
     */
    static synchronized TimeManager peekInstance() {
        return instance;
    }

    public final void addListener(IndexedTask listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final long getElapsedTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public final void removeListener(IndexedTask listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}

package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's agent, whose service can't be reached from this build: it only
 * keeps the session state and every logged event with its parameters in memory. getEvents,
 * isSessionActive and getUserId read them back (for a run or a test).
 */
public final class FlurryAgent {
    /** One logged event: its name, its parameters (empty when none) and whether a session was open. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean inSession;

        Event(String name, Map<String, String> params, boolean inSession) {
            this.name = name;
            this.params = params;
            this.inSession = inSession;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();
    private static int openSessions;
    private static String apiKey;
    private static String userId;
    private static boolean useHttps;

    private FlurryAgent() {
    }

    public static synchronized void setUseHttps(boolean https) {
        // Only stored here and read nowhere; in FlurryAgent the flag decides whether reports go
        // out over HTTPS.
        useHttps = https;
    }

    /** Sessions nest: each start needs its own end. */
    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        Map<String, String> copy = parameters == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(parameters));
        events.add(new Event(eventName, copy, openSessions > 0));
    }

    /** The events logged so far, oldest first. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized boolean isSessionActive() {
        return openSessions > 0;
    }

    public static synchronized String getUserId() {
        return userId;
    }
}

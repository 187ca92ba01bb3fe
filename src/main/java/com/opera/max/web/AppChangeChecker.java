/*
 * Answers whether the foreground app uid equals a given value; the first matches call runs a
 * forced top-app query with value 3, and every later call reuses that stored answer.
 */
package com.opera.max.web;

public final class AppChangeChecker {

    private boolean initialized;
    private int cachedType;
    private final int type;
    final ForegroundAppPoller monitor;

    private AppChangeChecker(ForegroundAppPoller monitor) {
        this.monitor = monitor;
        this.cachedType = -3;
        this.type = 3;
    }

    AppChangeChecker(ForegroundAppPoller monitor, byte b) {
        this(monitor);
    }

    public final boolean matches(int testType) {
        if (!initialized) {
            this.cachedType = monitor.queryTopApp(this.type, true);
            initialized = true;
        }
        return this.cachedType == testType;
    }
}

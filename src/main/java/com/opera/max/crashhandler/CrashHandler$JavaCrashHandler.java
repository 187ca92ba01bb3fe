/*
 * Uncaught-exception handler that first has CrashHandler record the crash, then passes the same
 * thread and exception to the handler it wrapped, if one was given.
 */
package com.opera.max.crashhandler;

public class CrashHandler$JavaCrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler parentHandler;

    public CrashHandler$JavaCrashHandler(Thread.UncaughtExceptionHandler parent) {
        this.parentHandler = parent;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        CrashHandler.handleJavaCrash(ex);
        if (this.parentHandler != null) {
            this.parentHandler.uncaughtException(thread, ex);
        }
    }
}

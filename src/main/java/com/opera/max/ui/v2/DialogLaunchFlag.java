package com.opera.max.ui.v2;

/**
 * One-shot mark handed from a launcher to the activity it starts: set before startActivity, read
 * and cleared by the activity's onCreate.
 */
final class DialogLaunchFlag {
    private static boolean flag;

    static synchronized void set() {
        flag = true;
    }

    /**
     * Returns true at most once per set(). Later calls see false until set() runs again.
     */
    static synchronized boolean consume() {
        boolean value = flag;
        flag = false;
        return value;
    }
}

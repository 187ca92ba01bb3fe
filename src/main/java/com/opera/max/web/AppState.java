/*
 * Three app states; matches accepts a null or ANY state, and otherwise accepts FOREGROUND only
 * when foreground is true and BACKGROUND only when it is false.
 */
package com.opera.max.web;

public enum AppState {
    ANY,
    BACKGROUND,
    FOREGROUND;

    public static boolean matches(AppState state, boolean foreground) {
        return state == null
                || !((state != ANY) && (!foreground || state != FOREGROUND)
                && (foreground || state != BACKGROUND));
    }
}

/*
 * Callback given the new foreground uid, on the looper chosen when registering.
 */
package com.opera.max.web;

public interface ForegroundListener {
    void onTopAppChanged(int uid);
}

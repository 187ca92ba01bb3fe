/*
 * Listener for a daily fragment's status changes, progress values and resets.
 */
package com.opera.max.ui.v2;

public interface StateListener {
    void onStatusChanged(AppDailyFragment fragment);

    void onProgress(long process);

    void onReset();
}

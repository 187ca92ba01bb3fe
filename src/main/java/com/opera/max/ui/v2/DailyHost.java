/*
 * Lets the host activity track the daily fragment's life and shown time.
 */
package com.opera.max.ui.v2;

public interface DailyHost {
    void onFragmentAttached(DailyTimelineFragment fragment);

    void onFragmentDestroyed2();

    void onTimeChanged2(long time);
}

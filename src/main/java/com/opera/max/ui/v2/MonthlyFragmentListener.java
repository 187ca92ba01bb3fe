/*
 * Lets the host track a MonthlyUsageFragment's lifecycle and its displayed period start.
 */
package com.opera.max.ui.v2;

public interface MonthlyFragmentListener {
    void onFragmentCreated(MonthlyUsageFragment fragment);

    void onFragmentDestroyed();

    void onTimeChanged(long value);
}

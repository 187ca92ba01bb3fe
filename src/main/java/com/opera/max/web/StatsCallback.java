/*
 * Callback that WebStatsMonitor tells through onChanged when its usage session reports.
 */
package com.opera.max.web;

public interface StatsCallback {
    void onChanged();
}

package com.opera.max.ui.v2;

/**
 * Posted when the scan starts; when the scan time is up it shows the results page.
 */
final class ScanTimeoutTask implements Runnable {
    /**
     * The posted task holds the activity until it runs or is removed.
     */
    final AvgSavingsActivity activity;

    ScanTimeoutTask(AvgSavingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Opens the results page when the scan time runs out.
        activity.showScanResults();
    }
}

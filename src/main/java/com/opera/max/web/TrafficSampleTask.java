/*
 * Background sample for TrafficAdjuster: measures new mobile traffic, records against the
 * request's state and flag what the detached collector counter does not cover, and saves the
 * counters.
 */
package com.opera.max.web;

import android.net.TrafficStats;
import android.os.AsyncTask;

final class TrafficSampleTask extends AsyncTask {
    final TrafficAdjuster owner;

    TrafficSampleTask(TrafficAdjuster trafficAdjuster) {
        this.owner = trafficAdjuster;
    }

    @Override
    protected final Object doInBackground(Object[] requests) {
        AdjustRequest r = ((AdjustRequest[]) requests)[0];
        long cumulativeRx = TrafficStats.getMobileRxBytes();
        long cumulativeTx = TrafficStats.getMobileTxBytes();
        long rx = cumulativeRx - this.owner.startRx;
        long tx = cumulativeTx - this.owner.startTx;
        long sampleRx = rx - this.owner.lastRx;
        long sampleTx = tx - this.owner.lastTx;
        TrafficCounter collected = this.owner.session.detach();
        // Example: startRx 1,000 and now 6,000 gives rx 5,000; lastRx 3,000 makes the sample
        // 2,000, and collected received 4,500 leaves rxAdj 500. With no new traffic nothing is
        // recorded or saved, yet the collector is still detached.
        if (sampleRx > 0 || sampleTx > 0) {
            long rxAdj = rx - collected.getReceived();
            long txAdj = tx - collected.getOverhead();
            if (rxAdj < 0) {
                rxAdj = 0;
            }
            if (txAdj < 0) {
                txAdj = 0;
            }
            if (rxAdj > 0 || txAdj > 0) {
                this.owner.reporter.recordRoamingUsage(r.target, r.flag, rxAdj, txAdj);
            }
            this.owner.lastRx = rx;
            this.owner.lastTx = tx;
            this.owner.saveCounters(cumulativeRx, cumulativeTx);
        }
        return null;
    }
}

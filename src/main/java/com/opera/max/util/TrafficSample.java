package com.opera.max.util;

/**
 * Time spent per network type within one period; periodEnd holds the end of the period containing
 * the given time.
 */
public final class TrafficSample {
    long cellularTime;
    long extraTime;
    long noNetworkTime;
    final long periodEnd;
    long wifiTime;

    public TrafficSample(long l) {
        periodEnd = TimeUtils.periodEnd(l);
    }

    public final void addCellularTime(long cellularTime) {
        this.cellularTime += cellularTime;
    }

    public final void addNoNetworkTime(long noNetTime) {
        noNetworkTime += noNetTime;
    }

    public final void addWifiTime(long wifiTime) {
        this.wifiTime += wifiTime;
    }

    {
        cellularTime = 0L;
        noNetworkTime = 0L;
        extraTime = 0L;
        wifiTime = 0L;
    }
}

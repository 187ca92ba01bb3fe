/*
 * Tracks how long the device spends on cellular, Wi-Fi or no network, split into per-period
 * TrafficSample entries in a deque whose last element is the open sample. onNetworkChanged credits
 * the time since the previous change to the current state, and opens a new sample when a period
 * boundary has passed; pollCompleted drains the finished samples. initialize creates the single
 * instance, restored from a private file that save writes and restore reads back and deletes.
 * Every public instance method is synchronized on the instance.
 */
package com.opera.max.util;

import android.content.Context;
import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public final class NetworkStats {

    private static NetworkStats instance;
    /**
     * accumulate and onNetworkChanged write only to the last element, which they read with
     * getLast.
     */
    private final BlockingDeque history = new LinkedBlockingDeque();
    private NetworkType state;
    private long stateSince;

    /**
     * With restored set, the fields and the deque stay empty for restore to fill. Otherwise the
     * state comes from the monitor's active network and a first sample opens at the current time.
     */
    private NetworkStats(Context context, boolean restored) {
        if (!restored) {
            state = stateOf(ConnectivityMonitor.getInstance(context).activeNetwork);
            stateSince = TimeUtils.now();
            history.addLast(new TrafficSample(stateSince));
        }
    }

    public static synchronized NetworkStats getInstance() {
        return instance;
    }

    public static synchronized NetworkStats initialize(Context context) {
        if (instance != null) {
            return instance;
        }
        // A restored state is first treated as NO_NETWORK from the saved time, so time while the
        // app was not running is not credited to the last saved network.
        instance = restore(context);
        if (instance != null) {
            instance.setState(NetworkType.NO_NETWORK, instance.stateSince);
            instance.syncWithMonitor(context);
        } else {
            instance = new NetworkStats(context, false);
        }
        return instance;
    }

    /**
     * Credits now minus stateSince to the last sample's counter for the current state but leaves
     * stateSince alone. Each caller resets it with setState afterwards so the same span is not
     * counted twice.
     */
    private void accumulate(long now) {
        TrafficSample sample = (TrafficSample) history.getLast();
        switch (state) {
            case CELLULAR:
                sample.addCellularTime(now - stateSince);
                break;
            case WIFI:
                sample.addWifiTime(now - stateSince);
                break;
            case NO_NETWORK:
                sample.addNoNetworkTime(now - stateSince);
                break;
            default:
                break;
        }
    }

    private void setState(NetworkType networkType, long since) {
        state = networkType;
        stateSince = since;
    }

    /**
     * Null or disconnected info counts as NO_NETWORK. Types 0 and 2 to 6 map to CELLULAR, while 1
     * and any other type map to WIFI.
     */
    private static NetworkType stateOf(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return NetworkType.NO_NETWORK;
        }
        if (!networkInfo.isConnected()) {
            return NetworkType.NO_NETWORK;
        }
        switch (networkInfo.getType()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return NetworkType.CELLULAR;
            case 1:
            default:
                return NetworkType.WIFI;
        }
    }

    /**
     * Reads a first line "stateOrdinal,stateSince", then one
     * "cellular,noNetwork,extra,periodEnd,wifi" line per sample; e.g. "1,5000" restores NO_NETWORK
     * since 5000. Any exception, such as from an empty file or a bad ordinal, yields null.
     */
    private static NetworkStats restore(Context context) {
        boolean success = true;
        NetworkStats instance = null;
        Object stream = null;
        try {
            stream = context.openFileInput("network.stats");
            BufferedReader reader = new BufferedReader(new InputStreamReader(((InputStream) (stream))));
            String state = reader.readLine();
            String pieces[] = state.split(",");
            instance = new NetworkStats(context, true);
            instance.state = NetworkType.values()[Integer.valueOf(pieces[0]).intValue()];
            instance.stateSince = Long.valueOf(pieces[1]);
            while ((state = reader.readLine()) != null) {
                pieces = state.split(",");
                long cellularTime = Long.valueOf(pieces[0]);
                long noNetworkTime = Long.valueOf(pieces[1]);
                long extraTime = Long.valueOf(pieces[2]);
                long periodEnd = Long.valueOf(pieces[3]);
                long wifiTime = Long.valueOf(pieces[4]);
                TrafficSample sample = new TrafficSample(periodEnd);
                sample.addCellularTime(cellularTime);
                sample.addNoNetworkTime(noNetworkTime);
                sample.extraTime += extraTime;
                sample.addWifiTime(wifiTime);
                instance.history.addLast(sample);
            }

        } catch (Exception exception) {
            success = false;
        }
        if (stream != null) {
            try {
                ((InputStream) (stream)).close();
            } catch (IOException ioexception) {
            }

            // The file is deleted whenever it was opened, whether it parsed or not, so the same
            // content is never read twice.
            context.deleteFile("network.stats");
        }
        if (!success) {
            return null;
        } else {
            return instance;
        }
    }

    /**
     * Past the open sample's periodEnd, the old state is credited up to that end and the clock
     * restarts at the start of now's period in a new sample, which gets the rest. Example: WIFI
     * since 900, periodEnd 1000, now 1200 and periodStart(1200) = 1100 give 100 of WIFI time in
     * each sample.
     */
    public final synchronized void onNetworkChanged(NetworkInfo networkInfo) {
        long now = TimeUtils.now();
        if (now > ((TrafficSample) history.getLast()).periodEnd) {
            accumulate(((TrafficSample) history.getLast()).periodEnd);
            setState(state, TimeUtils.periodStart(now));
            history.addLast(new TrafficSample(now));
            accumulate(now);
        } else {
            accumulate(now);
        }
        setState(stateOf(networkInfo), now);
    }

    /**
     * Returns the oldest sample only while another follows it, so the open sample is never handed
     * out.
     */
    public final synchronized TrafficSample pollCompleted() {
        if (!hasHistory()) {
            return null;
        }
        return (TrafficSample) history.pollFirst();
    }

    public final synchronized void syncWithMonitor(Context context) {
        onNetworkChanged(ConnectivityMonitor.getInstance(context).activeNetwork);
    }

    /**
     * Writes the layout restore parses. Mode 0 creates or replaces a private file, and an I/O
     * failure deletes it.
     */
    public final synchronized void save(Context context) {
        boolean success = true;
        Object stream = null;
        try {
            stream = context.openFileOutput("network.stats", 0);
            StringBuffer saveString = new StringBuffer();
            saveString.append(state.ordinal()).append(',');
            saveString.append(stateSince).append('\n');
            for (TrafficSample sample : (BlockingDeque<TrafficSample>) history) {
                saveString.append(sample.cellularTime).append(',');
                saveString.append(sample.noNetworkTime).append(',');
                saveString.append(sample.extraTime).append(',');
                saveString.append(sample.periodEnd).append(',');
                saveString.append(sample.wifiTime).append('\n');
            }
            ((OutputStream) (stream)).write(saveString.toString().getBytes());
        } catch (FileNotFoundException ex) {
            success = false;
        } catch (IOException ex) {
            success = false;
        }
        if (stream != null) {
            try {
                ((OutputStream) (stream)).close();
            } catch (IOException exception) {
            }
        }

        if (!success) {
            context.deleteFile("network.stats");
        }
    }

    /**
     * True when at least one completed sample precedes the open one.
     */
    public final synchronized boolean hasHistory() {
        return history.size() > 1;
    }
}

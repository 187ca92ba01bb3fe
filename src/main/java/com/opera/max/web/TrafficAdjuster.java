/*
 * Charges mobile traffic to the roaming state and allowed flag in force while it flowed. Each
 * adjust starts a TrafficSampleTask with the previous state and flag, then stores the current ones
 * for the next interval. In AUTO mode, roaming, VPN, charge and network changes sample at once,
 * and collector activity samples 60 seconds later; MANAGED drops those triggers. Counters are
 * saved with the boot number, so a restart in the same boot can restore traffic counted since the
 * last save.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

class TrafficAdjuster implements RoamingListener, VpnStateListener, ChargeUpListener, NetworkChangeListener {
    private static TrafficAdjuster instance = null;
    private static String prefsName = "com.opera.boost.trafficadjuster";
    private static String bootKey = "lastboot";
    private static String timestampKey = "lastts";
    private static String txKey = "tx";
    private static String rxKey = "rx";
    /**
     * A save older than a day is not restored.
     */
    private static long dayMillis = 86400000;
    /**
     * Delay for an adjust triggered by the collector; all activity inside it shares one sample.
     */
    static int samplePeriodMs = 60000;
    private static int notifyDelayMs = 500;
    private final SharedPreferences.Editor editor;
    final Handler handler;
    /**
     * Starts MANAGED, so nothing is registered until setMode(AUTO).
     */
    private AdjustMode mode = AdjustMode.MANAGED;
    private final ConnectivityMonitor connectivity;
    private final RoamingMonitor dataMonitor;
    private final VpnStateManager vpnState;
    /**
     * State and flag of the interval now running; the next sample is charged to them.
     */
    private RoamingState2 lastCounterSource;
    private boolean lastAllowed;
    private NetworkInfo lastNetwork;
    private final SharedPreferences prefs;
    private final int bootId;
    private long restoredRx;
    private long restoredTx;
    WebTrafficManager reporter;
    CellularUsageCollector session;
    /**
     * True while refreshRunnable is queued, so it is never queued twice.
     */
    boolean refreshPending = false;
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            adjust();
        }
    };
    long lastRx = 0;
    long lastTx = 0;
    /**
     * Cumulative mobile counters at creation, read before the constructor body runs; sample totals
     * count from here.
     */
    final long startRx = TrafficStats.getMobileRxBytes();
    final long startTx = TrafficStats.getMobileTxBytes();

    private TrafficAdjuster(Context context) {
        // Bound to the looper of the constructing thread, which must have one; delayed adjusts run
        // there.
        this.handler = new Handler();
        this.bootId = ConnectionStarter.getBootNumber(context);
        this.prefs = context.getSharedPreferences(prefsName, 0);
        this.editor = this.prefs.edit();
        this.connectivity = ConnectivityMonitor.getInstance(context);
        this.dataMonitor = RoamingMonitor.getInstance(context);
        this.vpnState = VpnStateManager.getInstance(context);
        // Must come before shouldAdjust, which uses ChargeUpManager.peekInstance().
        ChargeUpManager.init(context);
        this.lastNetwork = this.connectivity.activeNetwork;
        this.lastCounterSource = this.dataMonitor.roamingState;
        this.lastAllowed = shouldAdjust();
        int currentBootId = this.prefs.getInt(bootKey, -1);
        // A new or missing boot number (-1) means the counters restarted: store the number and a
        // fresh baseline, both committed by saveCounters, and restore nothing.
        if (currentBootId != this.bootId) {
            this.editor.putInt(bootKey, this.bootId);
            saveCounters(this.startRx, this.startTx);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long previous = this.prefs.getLong(timestampKey, 0);
        long uptime = now - previous;
        // Wall-clock time of the last save, found by subtracting the elapsed time since it.
        long nowDate = System.currentTimeMillis() - uptime;
        long startDate = DataPlanCycle.getInstance(context).getCurrentPeriodStart();
        long rx;
        long tx;
        // Restore the traffic counted since the last save if that save is recent and in the current period
        if (uptime < dayMillis && nowDate > startDate) {
            rx = this.prefs.getLong(rxKey, -1);
            tx = this.prefs.getLong(txKey, -1);
            if (rx >= 0) {
                // Counters keep growing within a boot, so this is the traffic after the save.
                // Example: saved 1,000,000 and now 1,500,000 gives 500,000; a lower current value
                // clamps to 0, and an unset key (-1) is skipped.
                this.restoredRx = Math.max(0L, this.startRx - rx);
            }
            if (tx >= 0) {
                this.restoredTx = Math.max(0L, this.startTx - tx);
            }
        }
        saveCountersAt(this.startRx, this.startTx, now);
    }

    /**
     * Synchronized lazy singleton. In AUTO, a collector event queues one adjust 60 seconds out
     * unless one is already pending; events at 0, 10 and 30 seconds give a single adjust at 60.
     */
    public static synchronized TrafficAdjuster getInstance(Context context) {
        if (instance == null) {
            final TrafficAdjuster adjuster = new TrafficAdjuster(context);
            instance = adjuster;
            adjuster.reporter = WebTrafficManager.getOrCreate(context);
            adjuster.session = adjuster.reporter.createCellularCollector(new Scheduler() {
                @Override
                public final void onTask(TrafficTask task) {
                    if (!adjuster.isManaged() && !adjuster.refreshPending) {
                        adjuster.refreshPending = true;
                        adjuster.handler.postDelayed(adjuster.refreshRunnable, (long) TrafficAdjuster.samplePeriodMs);
                    }
                }
            });
            adjuster.session.setActive(true);
            adjuster.session.start();
        }
        return instance;
    }

    final void saveCounters(long rx, long tx) {
        saveCountersAt(rx, tx, SystemClock.elapsedRealtime());
    }

    private void saveCountersAt(long rx, long tx, long elapsed) {
        this.editor.putLong(timestampKey, elapsed);
        this.editor.putLong(rxKey, rx);
        this.editor.putLong(txKey, tx);
        // commit also writes anything else staged on the shared editor, such as the boot number.
        this.editor.commit();
    }

    private boolean shouldAdjust() {
        return this.vpnState.isEnabled() && ChargeUpNotifier.forLevel(ChargeLevel.levelFromMillis(ChargeUpManager.peekInstance().getRemainingTime())).isEnabled();
    }

    /**
     * Drops a queued delayed adjust so the interval is sampled once, now.
     */
    private void cancelAndAdjust() {
        if (this.refreshPending) {
            this.handler.removeCallbacks(this.refreshRunnable);
        }
        adjust();
    }

    /**
     * The request takes the previous state and flag before they are replaced, so traffic since the
     * last adjust goes to the conditions it flowed under. refreshPending is cleared first so the
     * next collector event can queue a new adjust.
     */
    final void adjust() {
        this.refreshPending = false;
        RoamingState2 newState = this.dataMonitor.roamingState;
        boolean allowed = shouldAdjust();
        new TrafficSampleTask(this).execute(new AdjustRequest[]{new AdjustRequest(this.lastCounterSource, this.lastAllowed)});
        this.lastCounterSource = newState;
        this.lastAllowed = allowed;
    }

    final boolean isManaged() {
        return this.mode == AdjustMode.MANAGED;
    }

    @Override
    public final void onChargeStateChanged() {
        assert !isManaged();
        // Only a flip of the allowed flag starts a new interval; onStateChanged does the same.
        if (this.lastAllowed != shouldAdjust()) {
            cancelAndAdjust();
        }
    }

    @Override
    public final void onNetworkChanged(NetworkInfo info) {
        assert !isManaged();
        // Reads the monitor, not the argument. Losing the network is ignored and keeps
        // lastNetwork; only a change of type splits the interval.
        NetworkInfo current = this.connectivity.activeNetwork;
        if (current != null && (this.lastNetwork == null || this.lastNetwork.getType() != current.getType())) {
            this.lastNetwork = current;
            cancelAndAdjust();
        }
    }

    /**
     * To MANAGED: sample once under the current state, then unregister. To AUTO: register and
     * snapshot network, state and flag, so the first interval starts now.
     */
    public final void setMode(AdjustMode m) {
        if (this.mode != m) {
            this.mode = m;
            if (isManaged()) {
                cancelAndAdjust();
                this.connectivity.removeListener((NetworkChangeListener) this);
                this.dataMonitor.removeListener(this);
                this.vpnState.removeListener(this);
                ChargeUpManager.peekInstance().removeListener(this);
                return;
            }
            this.connectivity.addListener((NetworkChangeListener) this);
            this.dataMonitor.addListener(this);
            this.vpnState.addListener(this);
            ChargeUpManager.peekInstance().addListener(this);
            this.lastNetwork = this.connectivity.activeNetwork;
            this.lastCounterSource = this.dataMonitor.roamingState;
            this.lastAllowed = shouldAdjust();
        }
    }

    /**
     * Samples after 500 ms against the given state with the flag false, leaving the stored state
     * and refreshPending alone.
     */
    public final void scheduleAdjust(final RoamingState2 newState) {
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                new TrafficSampleTask(TrafficAdjuster.this).execute(new AdjustRequest[]{new AdjustRequest(newState, false)});
            }
        }, (long) notifyDelayMs);
    }

    public final long getRxSinceBoot() {
        return this.restoredRx;
    }

    public final long getTxSinceBoot() {
        return this.restoredTx;
    }

    @Override
    public final void onRoamingChanged() {
        assert !isManaged();
        // Any roaming change splits the interval, without comparing states.
        cancelAndAdjust();
    }

    @Override
    public final void onStateChanged() {
        assert !isManaged();
        if (this.lastAllowed != shouldAdjust()) {
            cancelAndAdjust();
        }
    }
}

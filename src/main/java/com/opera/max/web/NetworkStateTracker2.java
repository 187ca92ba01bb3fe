/*
 * Attributes per-uid traffic to the network and roaming state it was sent on, by polling byte
 * counters whenever either changes and periodically in between. Each update() first hands the
 * previous network and roaming pair to a TrafficPollTask, which charges the counter growth since
 * the last poll to that pair. Only after that does update() store the new pair and reschedule the
 * next poll. start() and stop() bracket listener registration and switch the TrafficAdjuster
 * between MANAGED and AUTO modes. uidStats keeps the last seen totals per uid and is shared with
 * the poll task.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.SparseArray;

import com.opera.max.vpn.NetworkMonitor;

public class NetworkStateTracker2 implements RoamingListener, NetworkChangeListener {

	boolean started;
	 /**
	  * Last seen cumulative rx and tx totals per uid, read and written by TrafficPollTask on its
	  * background thread.
	  */
	 final SparseArray uidStats;
	 final Context context;
	final ConnectivityMonitor connectivityMonitor;
	private final RoamingMonitor roamingMonitor;
	 final TrafficAdjuster modeController;
	private final Handler handler;
	private final Runnable pollRunnable;
	private RoamingState2 roamingState;

	/**
	 * Network active during the interval currently being measured; it is null before the first
	 * update and after stop().
	 */
	private NetworkInfo networkInfo;

	// once a minute
	private static int SHORT_POLL_MS;
	// three minutes
	private static int LONG_POLL_MS;

	public NetworkStateTracker2(Context context2) {
		this.started = false;
		this.networkInfo = null;
		this.roamingState = RoamingState2.ROAMING_UNKNOWN;
		this.context = context2.getApplicationContext();
		this.uidStats = new SparseArray();
		this.handler = new Handler();
		this.connectivityMonitor = ConnectivityMonitor.getInstance(context2);
		this.roamingMonitor = RoamingMonitor.getInstance(context2);
		this.modeController = TrafficAdjuster.getInstance(context2);
		// Periodic poll that reruns update() with the current network, so usage is charged even
		// when nothing changes. It does nothing once the tracker has stopped.
		this.pollRunnable = new Runnable() {

			@Override
			public final void run() {
				if (started) {
					update(connectivityMonitor.activeNetwork);
				}
			}

		}
		;
	}

	final void update(NetworkInfo networkInfo2) {
		// The snapshot must be taken before the fields are overwritten, because the deltas about
		// to be polled accumulated under the old network.
		NetworkSnapshot snapshot = new NetworkSnapshot(this, this.networkInfo, this.roamingState);
		new TrafficPollTask(this).execute(new NetworkSnapshot[] {
			snapshot
		}
		);
		this.networkInfo = networkInfo2;
		this.roamingState = this.roamingMonitor.roamingState;
		// Any pending poll is cancelled first, so at most one poll is queued at a time.
		this.handler.removeCallbacks(this.pollRunnable);

		if (this.networkInfo != null) {
			// Mobile networks are polled every minute and other networks every three minutes. With
			// no network, no poll is scheduled.
			int delay = NetworkMonitor.isMobileType(this.networkInfo.getType()) ? SHORT_POLL_MS : LONG_POLL_MS;
			this.handler.postDelayed(this.pollRunnable, delay);
		}

	}

	public final void start() {
		if (!started) {
			// networkInfo is cleared so that the first update polls with a null network. That poll
			// stores the current counters as a baseline without recording any usage.
			this.modeController.setMode(AdjustMode.MANAGED);
			started = true;
			this.networkInfo = null;
			this.roamingState = this.roamingMonitor.roamingState;
			this.connectivityMonitor.addListener(this);
			this.roamingMonitor.addListener(this);
			this.update(this.connectivityMonitor.activeNetwork);
		}

	}

	@Override
	public final void onNetworkChanged(NetworkInfo networkInfo2) {
		assert started;

		// Polls only when a network appears or disappears, or when its type or roaming flag
		// differs. A change between two networks of the same type and roaming flag does not
		// trigger a poll.
		if (networkInfo2 == null || this.networkInfo == null
				|| (networkInfo2.getType() != this.networkInfo.getType() || networkInfo2.isRoaming() != this.networkInfo.isRoaming())) {
			this.update(networkInfo2);
		}
	}

	public final void stop() {
		if (started) {
			// A final poll with null charges the last interval to the old network before the
			// listeners are removed.
			this.update(null);
			this.modeController.setMode(AdjustMode.AUTO);
			this.connectivityMonitor.removeListener(this);
			this.roamingMonitor.removeListener(this);
			this.handler.removeCallbacks(this.pollRunnable);
			started = false;
		}
	}

	@Override
	public final void onRoamingChanged() {
		if (started) {
			this.update(this.connectivityMonitor.activeNetwork);
		}
	}

	static {
		SHORT_POLL_MS = 60000;
		LONG_POLL_MS = 180000;
	}

}

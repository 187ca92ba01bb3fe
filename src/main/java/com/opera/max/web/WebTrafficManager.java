/*
 * Process-wide hub for traffic accounting. Record methods clamp the byte counts, build a
 * TrafficRecord and queue it. The record that makes the queue non-empty submits drainTask, which
 * classifies the whole batch in storage and passes the result to the tasks in usageCache and to
 * the transfer tracker. Every storage call here runs on one single-threaded executor, so state
 * changes, drains, loads and flushes happen in submission order. Query methods given a scheduler
 * register their task for live updates; without one they block until the first load is done.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;

import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WebTrafficManager {
	private static WebTrafficManager instance;

	private final Context appContext;
	private final ApplicationManager appManager;
	private final DataReminder recorder;
	final WebTrafficTracker storage;
	private final ExternDataManager uidPolicy;
	final AppsTransferTracker quotaManager;

	private NetworkStateTracker networkState;

	/**
	 * Guards usageCache, which caller threads register in while executor tasks dispatch to it.
	 */
	final Object cacheLock = new Object();
	final TaskRegistry usageCache = new TaskRegistry();

	private final Object pendingLock = new Object();
	/**
	 * Guarded by pendingLock; drainPending swaps in a fresh list so producers never wait on
	 * classification.
	 */
	private List pendingRecords = new ArrayList();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final Runnable drainTask = new Runnable() {
		@Override
		public final void run() {
			List entries = drainPending();
			if (entries != null) {
				// Classification runs outside cacheLock; only the hand-off to registered tasks
				// holds it.
				Map updates = storage.classifyNow(entries);

				synchronized (cacheLock) {
					usageCache.applyUpdates(updates);
				}

				quotaManager.recordTransfers(updates);
			}
		}
	};

	private final Runnable syncTask = new Runnable() {
		@Override
		public final void run() {
			storage.flushPending(true);
		}
	};

	private WebTrafficManager(Context appContext) {
		this.appContext = appContext.getApplicationContext();
		this.appManager = ApplicationManager.getInstance(appContext);
		this.recorder = DataReminder.getInstance(appContext);
		this.storage = new WebTrafficTracker(this.appContext);

		// Queued before any other storage task, so the store is open before anything is
		// recorded or queried.
		executor.submit(new Runnable() {
			@Override
			public final void run() {
				storage.clearStore();
			}
		});

		this.uidPolicy = new ExternDataManager(appContext, this.appManager);
		this.quotaManager = new AppsTransferTracker(appContext);

		DataUsageMaintenanceScheduler.scheduleDaily(appContext);
	}

	/**
	 * Negative counts are clamped to zero and an all-zero sample is dropped, so rx -5, tx 0,
	 * overhead 0 records nothing; with assertions on, that case fails instead.
	 */
	private void recordUsage(int mask, int uid, CarrierType carrier, RoamingState roaming, long rx, long tx, long overhead) {
		if (rx < 0) rx = 0L;
		if (tx < 0) tx = 0L;
		if (overhead < 0) overhead = 0L;

		assert (rx > 0 || tx > 0 || overhead > 0);
		if (rx == 0 && tx == 0 && overhead == 0)
			return;

		// Special uids are never flagged; other uids are flagged when they equal the value
		// ForegroundAppPoller reports.
		boolean background =
			!ApplicationManager.isSpecialUid(uid) && uid == ForegroundAppPoller.getInstance(this.appContext).getCurrentAppType();

		TrafficRecord entry = new TrafficRecord(uid, carrier, roaming, background, mask, rx, tx, overhead);

		this.appManager.onAppTraffic(uid, background);
		this.recorder.onRecord(entry);

		// Only the record that makes the queue non-empty submits drainTask; later records join the
		// same batch.
		if (enqueue(entry)) {
			this.executor.submit(drainTask);
		}
	}

	private void recordAppUsage(int mask, String packageName, long rx, long tx, long overhead) {
		AppEntry app = appManager.getApp(packageName, 3);
		assert app != null;

		// An unknown package is recorded under uid 0 when assertions are off.
		int uid = (app != null ? app.getUid() : 0);

		// networkState is set by initState, which the factory methods run right after
		// construction.
		NetworkState state = networkState.getState();

		recordUsage(mask, uid, state.carrier, state.roaming, rx, tx, overhead);
	}

	private boolean enqueue(TrafficRecord record) {
		boolean signal = false;
		synchronized (pendingLock) {
			pendingRecords.add(record);
			if (pendingRecords.size() == 1)
				signal = true;
		}
		return signal;
	}

	/**
	 * Returns false if waiting was interrupted, the task threw, or it was cancelled; the interrupt
	 * flag is restored for the caller.
	 */
	private static boolean awaitFuture(Future future) {
		boolean running = true;
		try {
			future.get();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			Thread.currentThread().interrupt();
			running = false;
		} catch (ExecutionException ee) {
			ee.printStackTrace();
			running = false;
		} catch (CancellationException ce) {
			ce.printStackTrace();
			running = false;
		}
		return running;
	}

	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new WebTrafficManager(context);
			// initState runs under the class lock, so no caller sees an instance whose
			// networkState is still null.
			instance.initState();
		}
	}

	public static synchronized WebTrafficManager getInstance() {
		// Returns null if no instance was created and assertions are off.
		assert instance != null;
		return instance;
	}

	public static synchronized WebTrafficManager getOrCreate(Context context) {
		if (instance == null) {
			instance = new WebTrafficManager(context);
			instance.initState();
		}

		return instance;
	}

	 /**
	  * When TrafficAdjuster reports bytes since boot, a cellular, unknown-roaming, no-VPN state is
	  * published first and those bytes are recorded under uid -2. The real state follows if sameAs
	  * finds a difference. The executor keeps this order in storage.
	  */
	 private void initState() {
		networkState = new NetworkStateTracker(appContext, this);

		TrafficAdjuster trafficAdjuster = TrafficAdjuster.getInstance(appContext);
		long rx = trafficAdjuster.getRxSinceBoot();
		long tx = trafficAdjuster.getTxSinceBoot();
		boolean trafficOccurred = (rx > 0 || tx > 0);

		NetworkState state = networkState.getState();

		if (trafficOccurred) {
			NetworkState bootState = new NetworkState(
				TimeRange.now(),
				CarrierType.CARRIER_CELLULAR,
				RoamingState.ROAMING_UNKNOWN,
				state.limit, false
			);

			onStateChanged(bootState);
			recordUsage(0, -2, CarrierType.CARRIER_CELLULAR,
				RoamingState.ROAMING_UNKNOWN, rx, rx, tx);

			if (!state.sameAs(bootState))
				onStateChanged(state.copy());
		} else {
			onStateChanged(state);
		}
	}

	/**
	 * Returns the whole queued list, now owned by the caller, or null when nothing is queued.
	 */
	final List drainPending() {
		List snapshot = null;
		synchronized (pendingLock) {
			if (pendingRecords.size() != 0) {
				snapshot = pendingRecords;
				pendingRecords = new ArrayList();
			}
		}
		return snapshot;
	}

	public final CellularUsageCollector createCellularCollector(Scheduler scheduler) {
		// Starts from zero and is never loaded from storage, so it counts only updates that arrive
		// after registration.
		CellularUsageCollector collector = new CellularUsageCollector();

		synchronized (cacheLock) {
			usageCache.register(collector, scheduler);
		}

		return collector;
	}

	public final UidTrafficStore requestUsage(final TimeRange range, final TrafficSelector filter, Scheduler scheduler) {
		assert range != null;

		final UidTrafficStore summary = new UidTrafficStore(range, filter);

		// Registration comes before the load is queued, so the task is already listed when any
		// later drain runs.
		if (scheduler != null) {
			synchronized (cacheLock) {
				usageCache.register(summary, scheduler);
			}
		}

		Future future = executor.submit(new Runnable() {
			@Override
			public final void run() {
				// An interrupted worker skips the load, leaving the result empty.
				if (!Thread.currentThread().isInterrupted()) {
					summary.copyFrom(storage.newSnapshot(range, filter));
				}
			}
		});

		if (scheduler == null)
			awaitFuture(future);

		return summary;
	}

	public final void recordNetworkUsage(int uid, NetworkInfo network, RoamingState2 fallbackRoaming, long rx, long tx) {
		AppEntry app = appManager.findByUid(uid, 3);
		assert app != null;

		int systemUid = (app != null ? app.getUid() : 0);
		CarrierType carrier = NetworkClassifier.toCarrierType(network);
		// Roaming comes from the supplied setting, not from the NetworkInfo.
		RoamingState roaming = NetworkClassifier.toRoamingState(fallbackRoaming);

		recordUsage(0, systemUid, carrier, roaming, rx, rx, tx);
	}

	public final void onStateChanged(NetworkState state) {
		executor.submit(new Runnable() {
			@Override
			public final void run() {
				// The copy is taken when this task runs, so it carries the run time as its
				// timestamp.
				NetworkState copiedState = state.copy();
				storage.recordState(copiedState);

				synchronized (cacheLock) {
					usageCache.dispatch(copiedState);
				}
			}
		});
	}

	public final void onHistoryLoaded(final NetworkState state, final SortedMap history) {
		executor.submit(new Runnable() {
			@Override
			public final void run() {
				// Storage is flushed before and after this work. Entries are classified in
				// ascending key order, and the state is stored with its own timestamp rather than
				// as a fresh copy.
				storage.flushPending(true);
				storage.recordState(state);

				synchronized (cacheLock) {
					usageCache.dispatch(state);
				}

				Set<Map.Entry> entrySet = history.entrySet();
				for (Map.Entry entry : entrySet) {
					long timestamp = (Long)entry.getKey();
					List usages = (List)entry.getValue();

					Map classifiedMap = storage.classify(timestamp, usages);
					synchronized (cacheLock) {
						usageCache.applyUpdates(classifiedMap);
					}

					quotaManager.recordTransfers(classifiedMap);
				}

				storage.flushPending(true);
			}
		});
	}

	public final void recordRoamingUsage(RoamingState2 fallbackRoaming, boolean limited, long rx, long tx) {
		CarrierType carrier = CarrierType.CARRIER_CELLULAR;
		RoamingState roaming = NetworkClassifier.toRoamingState(fallbackRoaming);
		int mask = (limited ? 1 : 0);

		// Records under uid -1 count in CellularUsageCollector totals but never trigger its
		// schedule on their own.
		recordUsage(mask, -1, carrier, roaming, rx, rx, tx);
	}

	public final void recordCurrentAppUsage(String packageName, long rx, long tx) {
		NetworkState state = networkState.getState();
		// For example, VPN on with charge enabled gives mask 1; otherwise the mask is 0.
		int mask = (state.isLimited() ? 1 : 0);

		recordAppUsage(mask, packageName, rx, rx, tx);
	}

	public final void recordTypedAppUsage(String packageName, long rx, long tx, long overhead) {
		// Mask 3 sets both flag bits regardless of the current state.
		recordAppUsage(3, packageName, rx, tx, overhead);
	}

	public final boolean removeCollector(TrafficTask collector) {
		boolean found = false;
		if (collector != null) {
			synchronized (cacheLock) {
				// Null is rejected without taking the lock.
				found = usageCache.unregister(collector);
			}
		}
		return found;
	}

	public final boolean isAnyUidRestricted(int[] uids) {
		boolean restricted = false;
		// Stops at the first uid that the transfer tracker or the uid policy reports; an empty
		// array gives false.
		for (int uid : uids) {
			if (quotaManager.isTransferred(uid) || uidPolicy.isActiveUid(uid)) {
				restricted = true;
				break;
			}
		}
		return restricted;
	}

	public final NetworkStateTracker getNetworkState() {
		return networkState;
	}

	public final PendingEvents requestTotalUsage(final TimeRange range, final TrafficSelector params, Scheduler scheduler) {
		assert range != null;

		// Same register-then-load pattern as requestUsage, filled from a storage view.
		final PendingEvents rollup = new PendingEvents(range, params);
		if (scheduler != null) {
			synchronized (cacheLock) {
				usageCache.register(rollup, scheduler);
			}
		}

		Future future = executor.submit(new Runnable() {
			@Override
			public final void run() {
				if (!Thread.currentThread().isInterrupted()) {
					rollup.copyFrom(storage.newView(range, params));
				}
			}
		});

		if (scheduler == null)
			awaitFuture(future);

		return rollup;
	}

	public final long getQuotaRemaining() {
		return quotaManager.getFirstTransferTime();
	}

	public final ApplicationUsageCollector requestApplicationUsage(final TimeRange range, final TrafficSelector filter, Scheduler scheduler) {
		assert range != null;

		final ApplicationUsageCollector tally = new ApplicationUsageCollector(range, filter);
		if (scheduler != null) {
			synchronized (cacheLock) {
				usageCache.register(tally, scheduler);
			}
		}

		Future future = executor.submit(new Runnable() {
			@Override
			public final void run() {
				if (!Thread.currentThread().isInterrupted()) {
					// The storage summary seeds the collector through addTotals; until the
					// collector is ready, its processUpdates skips updates.
					TrafficCounter total = storage.summarize(range, filter);
					tally.addTotals(total);
				}
			}
		});

		if (scheduler == null)
			awaitFuture(future);

		return tally;
	}

	public final UidSetBuffer requestHistory(final TimeRange range, final TrafficSelector filter, Scheduler scheduler) {
		assert range != null;

		final UidSetBuffer intervalBuckets = new UidSetBuffer(range, filter);
		if (scheduler != null) {
			synchronized (cacheLock) {
				usageCache.register(intervalBuckets, scheduler);
			}
		}

		Future future = executor.submit(new Runnable() {
			@Override
			public final void run() {
				if (!Thread.currentThread().isInterrupted()) {
					// Filled from a storage report through takeFrom.
					intervalBuckets.takeFrom(storage.newReport(range, filter));
				}
			}
		});

		if (scheduler == null)
			awaitFuture(future);

		return intervalBuckets;
	}

	public final void flushPending() {
		// Returns at once; the flush runs after every task queued earlier.
		executor.submit(new Runnable() {
			@Override
			public final void run() {
				if (Thread.currentThread().isInterrupted())
					return;
				storage.flushPending(true);
			}
		});
	}
}

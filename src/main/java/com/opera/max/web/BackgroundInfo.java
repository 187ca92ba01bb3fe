/*
 * Keeps a block state for each app uid, saves to shared preferences which uids are blocked and
 * which are persistent, and works with a SessionTracker for the temporary states. Public setters
 * and the tracker callbacks all go through applyBlockStates. It updates the SparseArray of
 * BlockEntry objects, starts or stops tracker sessions as a uid enters or leaves a temporary
 * state, saves when an entry is added or removed, and notifies the single listener once per batch.
 * Public methods synchronize on the instance, so the listener runs while that lock is held. A uid
 * with no entry reads as UNBLOCKED.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BackgroundInfo implements SessionExpiryListener {
	private BlockChangeListener listener;
	/**
	 * Maps uid to BlockEntry; a missing entry means UNBLOCKED, so no stored entry ever holds
	 * UNBLOCKED.
	 */
	private final SparseArray blockStates = new SparseArray();

	private final SessionTracker tempUnblockManager;
	private final SharedPreferences prefs;
	private final SharedPreferences.Editor prefsEditor;
	
	public BackgroundInfo(Context context) {
		this.prefs = context.getApplicationContext().getSharedPreferences("com.opera.boost.apps2.blocked", 0);
		this.prefsEditor = prefs.edit();
		// Passing this as the expiry listener makes the tracker call back onAppExpired and
		// onAppActive; the tracker is built on the constructing thread's Looper.
		this.tempUnblockManager = new SessionTracker(context, this, Looper.myLooper());
		// Only fully BLOCKED entries are rebuilt from storage; temporary states are not restored.
		loadBlockStates();
	}
	
	private synchronized void applyBlockState(final int uid, final BlockStatus state, BlockChangeOrigin origin) {
		final Set<Integer> uids = new HashSet<Integer>();
		uids.add(uid);
		applyBlockStates(uids, state, origin);
	}

	private synchronized void applyBlockStates(final Set<Integer> uids, final BlockStatus state, BlockChangeOrigin origin) {
		boolean save = false;
		boolean changed = false;
		if (uids != null && !uids.isEmpty()) {
			for (int uid : uids) {
				final BlockStatus oldState = getBlockState(uid);
				// From UNBLOCKED only a move to BLOCKED is applied, so a uid without an entry
				// can't go straight to TEMP_UNBLOCKED or TEMP_BLOCKED; unchanged states are
				// skipped too.
				if (oldState == BlockStatus.UNBLOCKED && state != BlockStatus.BLOCKED
						|| oldState == state) {
					continue;
				}
				// Storage holds only the keys and persistent flags, so a save is needed when an
				// entry is created or removed, not when an existing entry just changes state.
				if (state != BlockStatus.UNBLOCKED) {
					BlockEntry entry = (BlockEntry)blockStates.get(uid);
					if (entry == null) {
						entry = new BlockEntry(state);
						blockStates.put(uid, entry);
						save = true;
					} else {
						entry.setState(state);
					}
				} else {
					if (blockStates.get(uid) != null) {
						// Removing the entry also drops its persistent flag.
						blockStates.remove(uid);
						save = true;
					}
				}

				if (!isTemporaryState(oldState) && isTemporaryState(state)) {
					tempUnblockManager.startSession(uid);
				} else if (isTemporaryState(oldState) && !isTemporaryState(state)) {
					// When the tracker itself caused the change through an expiry, its session has
					// already ended, so it is not asked to stop it.
					if (origin != BlockChangeOrigin.ORIGIN_SESSION_MANAGER) {
						tempUnblockManager.stopSession(uid);
					}
				}

				changed = true;
			}
			if (save) {
				saveBlockStates();
			}

			// Fire events for any listeners
			if (changed && listener != null) {
				// Fires once per call, after saving, however many uids changed.
				listener.onChanged();
			}
		}
	}

	private static boolean isTemporaryState(BlockStatus state) {
		return state == BlockStatus.TEMP_UNBLOCKED || state == BlockStatus.TEMP_BLOCKED;
	}

	private void loadBlockStates() {
		assert(blockStates.size() == 0);
		// Each uid parsed from "all" becomes a BLOCKED entry; tokens that aren't integers are
		// ignored.
		for (String sUid : (List<String>) StringUtils.split(prefs.getString("all", ""), ',', false)) {
			try {
				int uid = Integer.parseInt(sUid);
				blockStates.put(uid,  new BlockEntry(BlockStatus.BLOCKED));
			} catch (NumberFormatException e) {
			}
		}
		// Runs second so each persistent uid already has an entry from "all"; a uid with no entry
		// is skipped.
		for (String sUid : (List<String>) StringUtils.split(prefs.getString("persistent", ""), ',', false)) {
			try {
				int uid = Integer.parseInt(sUid);
				BlockEntry entry = (BlockEntry)blockStates.get(uid);
				assert(entry != null);
				if (entry != null) {
					entry.markPersistent();
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	private void saveBlockStates() {
		StringBuilder all = new StringBuilder();
		StringBuilder persistent = new StringBuilder();
		// E.g. entries 5 (persistent) and 9 store "all" as "5,9," and "persistent" as "5,", the
		// trailing comma coming from appending after every key.
		for (int i = 0; i < blockStates.size(); i++) {
			String sKey = Integer.toString(blockStates.keyAt(i));
			all.append(sKey);
			all.append(",");
			BlockEntry entry = (BlockEntry)blockStates.valueAt(i);
			if (entry.isPersistent()) {
				persistent.append(sKey);
				persistent.append(",");
			}
		}

		prefsEditor.putString("all", all.toString());
		prefsEditor.putString("persistent", persistent.toString());
		// apply writes to disk asynchronously, unlike commit.
		prefsEditor.apply();
	}

	public synchronized final void setBlockState(int uid, BlockStatus state) {
		applyBlockState(uid, state, BlockChangeOrigin.ORIGIN_PUBLIC);
	}

	public synchronized final void updateTempUnblock(final int activeUid, boolean blockOthers) {
		// A uid already in TEMP_UNBLOCKED is handed to the tracker as the app in use.
		if (getBlockState(activeUid) == BlockStatus.TEMP_UNBLOCKED) {
			tempUnblockManager.trackApp(activeUid);
		}

		if (blockOthers) {
			// Of the tracker's active uids, only TEMP_UNBLOCKED ones other than activeUid survive
			// the loop and are then blocked; origin BLOCKING_MANAGER makes applyBlockStates stop
			// their sessions.
			final Set<Integer> activeAppIds = tempUnblockManager.getActiveAppIds();
			if (activeAppIds == null) {
				return;
			}
			Iterator<Integer> it = activeAppIds.iterator();
			while (it.hasNext()) {
				int uid = it.next();
				if (activeUid == uid || 
						blockStates.get(uid) == null || ((BlockEntry)blockStates.get(uid)).getState() != BlockStatus.TEMP_UNBLOCKED) {
  					it.remove();
				}
			}

			applyBlockStates(activeAppIds, BlockStatus.BLOCKED, BlockChangeOrigin.ORIGIN_BLOCKING_MANAGER);
		}
	}

	public synchronized final void setListener(BlockChangeListener listener) {
		this.listener = listener;
	}
	
	public synchronized final boolean isBlockActive(int uid) {
		BlockEntry entry = (BlockEntry)blockStates.get(uid);
		return entry != null && entry.isActive();
	}

	public synchronized final int[] getActiveBlockedKeys() {
		final int count;
		{
			// Counts active entries first so the array is sized exactly, then fills it; keys come
			// out ascending because SparseArray keeps its keys sorted.
			int c = 0;
			for (int i = 0; i < blockStates.size(); i++) {
				if (((BlockEntry)blockStates.valueAt(i)).isActive()) {
					c++;
				}
			}
			count = c;
		}
		final int[] result = new int[count];
		int ri = 0;
		for (int i = 0; i < blockStates.size(); i++) {
			if (((BlockEntry)blockStates.valueAt(i)).isActive()) {
				result[ri++] = blockStates.keyAt(i);
			}	
		}
		return result;
	}

	public synchronized final boolean hasBlockEntry(int uid) {
		return (BlockEntry)blockStates.get(uid) != null;
	}
	
	public synchronized final void markPersistent(int uid) {
		BlockEntry entry = (BlockEntry)blockStates.get(uid);
		assert(entry != null);
		// Saves only when the flag actually went from false to true.
		if (entry != null && entry.markPersistent()) {
			saveBlockStates();
		}
	}

	public synchronized final boolean isPersistent(int uid) {
		BlockEntry entry = (BlockEntry)blockStates.get(uid);
		return entry != null && entry.isPersistent();
	}

	public synchronized final BlockStatus getBlockState(int uid) {
		BlockEntry entry = (BlockEntry)blockStates.get(uid);
		return entry == null ? BlockStatus.UNBLOCKED : entry.getState();
	}

	@Override
	public synchronized final void onAppExpired(int appId) {
		final BlockStatus oldState = getBlockState(appId);
		// An expired temporary state falls back to BLOCKED; origin SESSION_MANAGER keeps
		// applyBlockStates from stopping the session that just ended.
		if (isTemporaryState(oldState)) {
			applyBlockState(appId, BlockStatus.BLOCKED, BlockChangeOrigin.ORIGIN_SESSION_MANAGER);
		}
	}

	@Override
	public synchronized final void onAppActive(int activeAppId) {
		final Set<Integer> toBlock = new HashSet<Integer>();
		// Another app becoming active turns every TEMP_BLOCKED entry except the active app's into
		// BLOCKED.
		for (int i = 0; i < blockStates.size(); i++) {
			int keyAppId = blockStates.keyAt(i);
			if (keyAppId != activeAppId) {
				BlockEntry entry = (BlockEntry)blockStates.valueAt(i);
				if (entry.getState() == BlockStatus.TEMP_BLOCKED) {
					toBlock.add(keyAppId);
				}
			}
		}
		
		applyBlockStates(toBlock, BlockStatus.BLOCKED, BlockChangeOrigin.ORIGIN_BLOCKING_MANAGER); 
	}
}

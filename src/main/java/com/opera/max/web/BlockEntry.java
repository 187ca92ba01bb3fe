/*
 * Holds one uid's block state, never UNBLOCKED, plus a persistent flag that, once set, stays set.
 */
package com.opera.max.web;

final class BlockEntry {
	private BlockStatus state;
	private boolean persistent;
	
	public BlockEntry(BlockStatus state) {
		assert(state != BlockStatus.UNBLOCKED);
		this.state = state;
	}
	
	public final BlockStatus getState() {
		return state;
	}

	// Return if state change
	public final boolean setState(BlockStatus state) {
		if (this.state == state) {
			return false;
		}
		this.state = state;
		return true;
	}

	/**
	 * TEMP_UNBLOCKED is the only state counted as inactive.
	 */
	public final boolean isActive() {
		return state != BlockStatus.TEMP_UNBLOCKED;
	}

	public final boolean isPersistent() {
		assert (!persistent || (state == BlockStatus.BLOCKED || state == BlockStatus.TEMP_BLOCKED));
		return persistent;
	}

	// Return if flag changed
	public final boolean markPersistent() {
		assert (!persistent);
		if (!persistent) {
			persistent = true;
			return true;
		}
		return false;
	}
}

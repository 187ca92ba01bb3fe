package com.opera.max.web;

/**
 * Told when MigrationChecker's answers may have changed.
 */
public interface MigrationListener {
	/**
	 * Also called for unrelated package changes, so read the answers again rather than assume one
	 * changed.
	 */
	void onChanged();
}

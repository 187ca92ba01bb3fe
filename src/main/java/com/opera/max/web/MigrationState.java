package com.opera.max.web;

/**
 * Progress of handing this app's data to the successor app.
 */
public enum MigrationState {
	/**
	 * Stored by name, so renaming a constant makes stored values read as MIGRATION_NOT_STARTED.
	 */
	MIGRATION_NOT_STARTED,
	MIGRATION_IN_PROGRESS,
	MIGRATION_FINISHED_OK,
	MIGRATION_FINISHED_FAIL,
	MIGRATION_DONE;

	/**
	 * A result is there, good or bad.
	 */
	public final boolean isDone() {
		return this == MIGRATION_FINISHED_OK || this == MIGRATION_FINISHED_FAIL || this == MIGRATION_DONE;
	}
}

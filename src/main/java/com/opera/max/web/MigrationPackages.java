package com.opera.max.web;

/**
 * The packages that may take this app's data over through MigrationService: the successor app.
 * Its name is not in the recovered code; this neutral name stands in for the successor app's package.
 */
final class MigrationPackages {
	/**
	 * Checked in this order; MigrationManager.start opens the first installed one.
	 */
	static final String[] PACKAGE_NAMES = { "com.example.max.successor" };

	private MigrationPackages() {
	}
}

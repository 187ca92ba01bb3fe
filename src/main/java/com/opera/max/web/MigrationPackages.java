package com.opera.max.web;

/**
 * The packages that may take this app's data over through MigrationService: the successor app.
 * Its name is not in the recovered code; this one stands in for it.
 */
final class MigrationPackages {
	static final String[] PACKAGE_NAMES = { "com.opera.max.next" };

	private MigrationPackages() {
	}
}

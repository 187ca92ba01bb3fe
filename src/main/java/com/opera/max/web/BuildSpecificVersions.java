package com.opera.max.web;

/**
 * Build flags that differ between editions of the app; this build turns none of them on.
 */
public final class BuildSpecificVersions {
	/** An edition without the adblock features: AppSettings.adblockAllowed is its negation. */
	public static final boolean adblockDisabled = false;

	/**
	 * Only constants; the private constructor keeps it from being made.
	 */
	private BuildSpecificVersions() {
	}
}

/*
 * Possible outcomes of a timeline load, reported as the loader's status.
 */
package com.opera.max.ui.v2.timeline;

public enum LoadState {
	FETCHING, EMPTY, HAS_DATA, HAS_BACKGROUND_DATA_ONLY
}

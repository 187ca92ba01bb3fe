package com.opera.max.ui.v2;

/**
 * Implemented by views whose displayed data can be reloaded on demand.
 */
public interface Refreshable {
	/**
	 * Refreshes the displayed data.
	 */
	void refresh();
}

package com.opera.max.ui.v2.timeline;

/**
 * Notified when a page tab is chosen.
 */
public interface PageTabListener {
	void onTabSelected(PageTab pagetab);
}

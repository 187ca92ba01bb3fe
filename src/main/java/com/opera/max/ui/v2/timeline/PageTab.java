package com.opera.max.ui.v2.timeline;

/**
 * Tab selected in the timeline pager.
 */
public enum PageTab {
	PAGE_TAB_DAILY,
	PAGE_TAB_MONTHLY,
	PAGE_TAB_CHARGE_UP
}

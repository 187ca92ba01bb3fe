/*
 * Display states of the blocked-apps list, read by its adapter.
 */
package com.opera.max.ui.v2;

enum BlockedAppsListState {
    EMPTY,
    COLLAPSED,
    EXPANDED,
    FORCED_EXPANDED,
    NOTHING_TO_EXPAND,
}

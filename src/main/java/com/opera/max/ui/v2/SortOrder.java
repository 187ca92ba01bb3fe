/*
 * Sort modes AppUsageComparator reads from the card: used bytes, savings, or name.
 */
package com.opera.max.ui.v2;

enum SortOrder {
    BY_USED,
    BY_FREE,
    BY_NAME
}

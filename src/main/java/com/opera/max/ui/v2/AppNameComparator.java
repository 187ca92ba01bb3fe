/*
 * Orders AppEntry objects by label with String.compareTo, so case matters; the byte constructor
 * only delegates to the private one.
 */
package com.opera.max.ui.v2;

import com.opera.max.web.AppEntry;

import java.util.Comparator;

final class AppNameComparator implements Comparator {
    private AppNameComparator() { }

    public final int compare(Object application, Object application2) {
        AppEntry first = (AppEntry)application;
        AppEntry second = (AppEntry)application2;
        return first.getLabel().compareTo(second.getLabel());
    }

    AppNameComparator(byte ignored) {
        this();
    }
}

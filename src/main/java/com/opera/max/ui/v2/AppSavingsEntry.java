/*
 * Pairs an app entry with its AppSavings in two public final fields.
 */
package com.opera.max.ui.v2;

import com.opera.max.web.AppEntry;

final class AppSavingsEntry {
    public final AppEntry app;
    public final AppSavings usage;

    public AppSavingsEntry(AppEntry app, AppSavings usage) {
        this.app = app;
        this.usage = usage;
    }
}

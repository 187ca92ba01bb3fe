package com.opera.max.ui.v2;

import com.opera.max.web.MigrationObserver;

/**
 * Redraws the migration screen, sliding in the new page, whenever the migration state changes.
 */
final class MigrationObserverImpl implements MigrationObserver {
    final MigrationActivity activity;

    MigrationObserverImpl(MigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStateChanged() {
        // true slides the new page in instead of switching at once.
        activity.showScreen(true);
    }
}

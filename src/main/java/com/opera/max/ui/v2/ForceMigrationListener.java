package com.opera.max.ui.v2;

import com.opera.max.web.MigrationListener;

/**
 * Closes the force-migration dialog once migration is no longer required or needed.
 */
final class ForceMigrationListener implements MigrationListener {
    final ForceMigrationActivity activity;

    ForceMigrationListener(ForceMigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged() {
        // Finishes when the check no longer requires migration or migration is no longer needed.
        if (!(activity.migrationChecker.required && activity.migrationChecker.isMigrationNeeded())) {
            activity.finish();
        }
    }
}

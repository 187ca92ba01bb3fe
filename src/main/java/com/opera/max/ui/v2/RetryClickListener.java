package com.opera.max.ui.v2;

import android.view.View;

/**
 * "Retry" after a failed migration: starts it again and follows it on the progress page.
 */
final class RetryClickListener implements View.OnClickListener {
    final MigrationActivity activity;

    RetryClickListener(MigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // retry() runs before startMigration() so the progress page it opens follows the new
        // attempt.
        activity.migrationManager.retry();
        activity.startMigration();
    }
}

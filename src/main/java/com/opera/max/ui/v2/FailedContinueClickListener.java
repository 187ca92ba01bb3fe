package com.opera.max.ui.v2;

import android.view.View;

/**
 * "Continue" after a failed migration: gives up on it and goes on with this app's main screen.
 */
final class FailedContinueClickListener implements View.OnClickListener {
    final MigrationActivity activity;

    FailedContinueClickListener(MigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // This is the same call as after success. The migration is not retried from here.
        activity.openMainScreen();
    }
}

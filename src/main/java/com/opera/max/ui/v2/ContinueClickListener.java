package com.opera.max.ui.v2;

import android.view.View;

/**
 * "Continue" after a successful migration: leaves the dialog for the main screen and keeps this
 * app installed.
 */
final class ContinueClickListener implements View.OnClickListener {
    final MigrationActivity activity;

    ContinueClickListener(MigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // No uninstall step runs here, so this app stays installed.
        activity.openMainScreen();
    }
}

package com.opera.max.ui.v2;

import android.view.View;

import com.opera.max.util.UpdateResponse;

/**
 * The force-migration dialog's button: logs the agreement and opens the migration screen.
 */
final class MigrationButtonListener implements View.OnClickListener {
    final ForceMigrationActivity activity;

    MigrationButtonListener(ForceMigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.logUserChoice(UpdateResponse.AGREED);
        MigrationActivity.launch(activity);
        // Finishes the dialog after starting the migration screen, so back does not return to it.
        activity.finish();
    }
}

package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * "Go to settings": opens the given settings screen, then closes the dialog.
 */
final class OpenSettingsListener implements View.OnClickListener {
    final Activity activity;
    final Intent settingsIntent;

    OpenSettingsListener(Activity activity, Intent settingsIntent) {
        this.activity = activity;
        this.settingsIntent = settingsIntent;
    }

    @Override
    public final void onClick(View v) {
        // Settings starts first and the dialog finishes after, so the user lands in settings
        // rather than on the screen under the dialog.
        activity.startActivity(settingsIntent);
        activity.finish();
    }
}

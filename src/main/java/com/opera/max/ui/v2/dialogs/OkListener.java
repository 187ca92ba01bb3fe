package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.view.View;

/**
 * A dialog button that only closes the dialog (OK, Cancel, dismiss).
 */
final class OkListener implements View.OnClickListener {
    final Activity activity;

    OkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The dialog is the activity itself, so finishing it is what closes the dialog.
        activity.finish();
    }
}

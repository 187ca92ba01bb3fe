package com.opera.max.ui.v2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * "Uninstall" after a successful migration: asks the system to remove this app, whose data now
 * lives in the new one.
 */
final class UninstallClickListener implements View.OnClickListener {
    final MigrationActivity activity;

    UninstallClickListener(MigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // ACTION_DELETE with a package: URI opens the system uninstall prompt, and the user still
        // has to confirm it.
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName())));
    }
}

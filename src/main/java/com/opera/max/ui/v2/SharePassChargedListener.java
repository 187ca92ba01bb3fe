package com.opera.max.ui.v2;

import android.view.View;

import com.opera.max.util.ByteFormatter;
import com.opera.max.web.WebStatsMonitor;

/**
 * "Share" on the savings pass dialog: opens the share dialog with the total saved so far. The
 * activity is marked recharged, so it closes when the user comes back to it.
 */
final class SharePassChargedListener implements View.OnClickListener {
    final SavingsPassRechargedDialogActivity activity;

    SharePassChargedListener(SavingsPassRechargedDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Set before the share dialog opens, so the flag is already in place when the user comes
        // back.
        activity.recharged = true;
        // Shares only the saved bytes, meaning the excess sent, of the overall web stats, not the
        // total.
        ShareDialogFragment.showShareDialog(activity, ByteFormatter.getSavedBytes(WebStatsMonitor.getInstance(activity).getStats()));
    }
}

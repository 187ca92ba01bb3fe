/*
 * Finishes the savings pass recharged dialog activity when its OK button is tapped.
 */
package com.opera.max.ui.v2;

import android.view.View;

/**
 * "OK" on the savings pass dialog: closes it.
 */
final class OkSharePassChargedListener implements View.OnClickListener {
    final SavingsPassRechargedDialogActivity activity;

    OkSharePassChargedListener(SavingsPassRechargedDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}

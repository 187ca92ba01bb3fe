/*
 * Shows an alert that the service is blocked for the device's location. Both OK and cancelling the
 * dialog finish the host activity.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.opera.max.R;

/**
 * Tells the user that the service is blocked for this device's location. Closing it closes the
 * host activity as well.
 */
public class DeviceBlockedDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.v2_first_run_screen_title_geo_ip_blocked)
                .setMessage(R.string.v2_first_run_screen_message_geo_ip_blocked)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeHost();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        closeHost();
    }

    void closeHost() {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached; then there is nothing to close.
        if (activity != null) {
            activity.finish();
        }
    }
}

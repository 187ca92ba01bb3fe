/*
 * Asks the user to confirm a disconnect in a frameless dialog fragment kept under a fixed tag. The
 * static show and dismiss helpers look the fragment up by that tag. As a result, show adds nothing
 * if one is already attached, and dismiss does nothing if none is. Confirming records the current
 * VPN approval state, marks the client disconnected and closes the dialog; cancel only closes it.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.VpnApprovalChecker;

public final class DialogDisconnectConfirmation extends DialogFragment {

    public static void show(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        // The same tag string is used in show and dismiss; changing one without the other breaks
        // the lookup.
        Fragment dialogFragment = fm.findFragmentByTag("DialogDisconnectConfirmation");
        if (dialogFragment == null) {
            DialogDisconnectConfirmation fragment = new DialogDisconnectConfirmation();
            fragment.show(fm, "DialogDisconnectConfirmation");
        }

    }

    public static void dismiss(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag("DialogDisconnectConfirmation");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_FRAME leaves the framing to the inflated layout, while the Holo light dialog
        // theme supplies the window style.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the two-button modal layout but fills title and message directly on the inflated
        // view, because the DialogViews activity helpers search an Activity rather than this
        // fragment's view.
        int dialogLayout = R.layout.v2_dialog_modal_two_buttons;
        View view = inflater.inflate(dialogLayout, container, false);

        TextView title = (TextView)view.findViewById(R.id.v2_dialog_title);
        title.setText(R.string.v2_dialog_disconnect_confirmation_title);

        TextView message = (TextView)view.findViewById(R.id.v2_dialog_message);
        message.setText(R.string.v2_dialog_disconnect_confirmation_message);

        DialogViews.setButton((Button)view.findViewById(R.id.v2_dialog_button_right), R.string.v2_label_disconnect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records whether the VPN was approved at the time of disconnecting; this is
                // stored before the client is marked disconnected.
                AppSettings.getInstance(v.getContext()).vpnApprovedOnClientDisconnect.setValue(!VpnApprovalChecker.isApprovalRequired(v.getContext()));

                SettingsHelper.setClientDisconnected(getActivity(), true);

                dismiss();
            }
        });

        DialogViews.setButton((Button)view.findViewById(R.id.v2_dialog_button_left), android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs each time the view is created, so a recreated fragment, for example after rotation,
        // logs the display again.
        UsageEventLogger.logDisconnectConfirmationDialogDisplayed();

        return view;
    }
}

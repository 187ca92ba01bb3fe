/*
 * Shows an overlay warning dialog with an OK button and a message whose "%1$s" placeholder becomes
 * a linked FAQ label. showIfNeeded adds the dialog only on API 17 and later, and only when none
 * with the tag exists. The optional Refreshable passed in is refreshed whenever the dialog is
 * dismissed. Each creation logs a display event.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.UsageEventLogger;

public final class OverlayWarningDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set only by showDialog as a plain field. A dialog that the framework recreates has it null,
     * so no refresh runs on dismissal.
     */
    private Refreshable listener;

    /**
     * Returns true only when it adds a dialog. It returns false below API 17 or when the dialog is
     * already there, and FirstRunEulaFragment then shows its Xposed check instead.
     */
    public static boolean showIfNeeded(Activity activity, Refreshable listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.getFragmentManager().findFragmentByTag("OverlayWarningDialog") == null) {
                OverlayWarningDialog.showDialog(activity, listener);
                return true;
            }
        }
        return false;
    }

    /**
     * This method does no tag check. Callers that need a single instance go through showIfNeeded.
     */
    public static void showDialog(Activity activity, Refreshable listener) {
        OverlayWarningDialog overlayWarningDialog = new OverlayWarningDialog();
        overlayWarningDialog.listener = listener;
        overlayWarningDialog.show(activity.getFragmentManager(), "OverlayWarningDialog");
    }

    @Override
    public final void onClick(View view) {
        // Only the dialog's single button is handled. Clicks from any other id are ignored.
        switch (view.getId()) {
            case R.id.v2_dialog_button:
                this.dismiss();
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, because it must be in place before the dialog itself is
        // created.
        this.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        // Logged in onCreate, so each creation, including recreation, counts as a display.
        UsageEventLogger.logOverlayWarningDialogDisplayed();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_dialog_modal_one_button, container, false);

        TextView dialogTitle = (TextView) view.findViewById(R.id.v2_dialog_title);
        dialogTitle.setText(R.string.v2_dialog_overlay_warning_title);
        TextView dialogMessage = (TextView) view.findViewById(R.id.v2_dialog_message);
        String text = this.getString(R.string.v2_dialog_overlay_warning_message);
        final String faqLabel = "%1$s";
        // When the placeholder is missing, the raw message is shown without a link. There is no
        // assertion here for that case.
        final int index = text.indexOf(faqLabel);
        if (index >= 0) {
            String url = "http://www.vendor.example/help/faq#OVERLAY";
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            String faqUrl = this.getString(R.string.v2_faq);
            // As in NoSavingsInfoDialog, the span covers the inserted label's length, not the
            // placeholder's.
            builder.replace(index, index + faqLabel.length(), faqUrl);
            builder.setSpan(new URLSpan(url), index, index + faqUrl.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dialogMessage.setText(builder, TextView.BufferType.SPANNABLE);
            dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            dialogMessage.setText(text);
        }

        Button dialogButton = (Button) view.findViewById(R.id.v2_dialog_button);
        dialogButton.setText(android.R.string.ok);
        dialogButton.setOnClickListener(this);

        return view;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.listener != null) {
            this.listener.refresh();
        }
    }
}

/*
 * Shows the "no savings" info dialog, allowing one instance per fragment manager under a fixed
 * tag. showDialog and dismissDialog both find the dialog by that tag. The view has an OK button
 * that dismisses it and a footer whose "%1$s" placeholder is replaced by the localized FAQ label
 * and made a link. Each view creation logs a display event.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.UsageEventLogger;

public class NoSavingsInfoDialog extends DialogFragment {

    public static void showDialog(Activity activity) {
        // The tag lookup skips showing a new dialog while one with this tag is already in the
        // fragment manager.
        if (activity.getFragmentManager().findFragmentByTag("NoSavingsInfoDialog") == null) {
            NoSavingsInfoDialog noSavingsInfoDialog = new NoSavingsInfoDialog();
            noSavingsInfoDialog.setStyle(STYLE_NO_FRAME,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            noSavingsInfoDialog.show(activity.getFragmentManager(), "NoSavingsInfoDialog");
        }
    }

    public static void dismissDialog(Activity activity) {
        // If no dialog with the tag exists, nothing happens.
        DialogFragment noSavingsInfoDialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("NoSavingsInfoDialog");
        if (noSavingsInfoDialog != null) {
            noSavingsInfoDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_dialog_no_savings_info, container, false);

        view.findViewById(R.id.v2_dialog_no_savings_info_button_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        NoSavingsInfoDialog.this.dismiss();
                    }
                });
        TextView textView = (TextView) view.findViewById(R.id.v2_dialog_no_savings_info_footer);
        String text = getString(R.string.v2_dialog_no_savings_info_text_footer);
        // getString is called without format arguments, so the resource's "%1$s" stays in the text
        // as a literal and can be found with indexOf.
        final String faqLabel = "%1$s";
        final int index = text.indexOf(faqLabel);
        if (!assertionsOff && index < 0)
            throw new AssertionError();
        if (index >= 0) {
            String url = "http://www.vendor.example/help/faq";
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            String faqUrl = getString(R.string.v2_faq);
            // For "See %1$s.", the index is 4. The four placeholder characters become "FAQ",
            // giving "See FAQ." with the link span from 4 to 7.
            builder.replace(index, index + faqLabel.length(), faqUrl);
            // The span end comes from the replacement label's length, not the placeholder's, so
            // the link covers exactly the inserted label.
            builder.setSpan(new URLSpan(url), index, index + faqUrl.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder, TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Without a placeholder, the footer is shown as plain text with no link.
            textView.setText(text);
        }

        // Logged in onCreateView, so every view creation counts as a display, including one after
        // recreation.
        UsageEventLogger.logNoSavingsInfoDialogDisplayed();

        return view;
    }

    private static final boolean assertionsOff = !NoSavingsInfoDialog.class.desiredAssertionStatus();
}

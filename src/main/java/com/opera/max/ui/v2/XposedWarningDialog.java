/*
 * Shows a warning dialog whose message has a tappable help link in place of a format placeholder.
 * showIfNeeded opens it only when accumulated traffic is under 500 MB, a certain class can be
 * loaded, and no fragment with the dialog's tag is attached. showDialog skips all of these checks.
 * onCreate logs a display event, the OK button dismisses the dialog, and onDismiss forwards to an
 * optional DismissListener.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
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

public class XposedWarningDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set only by showIfNeeded before show(); it stays null when no listener was given or when
     * showDialog created the dialog.
     */
    private DismissListener dismissListener;

    public static void showDialog(Activity context) {
        XposedWarningDialog waDialog = new XposedWarningDialog();
        waDialog.show(context.getFragmentManager(), "XposedWarningDialog");
    }

    private static boolean isXposedInstalled() {
        boolean xposedInstalled = false;
        try {
            // Loads the class without initializing it (false), using the system class loader; any
            // Throwable, not only ClassNotFoundException, counts as not installed.
            Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
            xposedInstalled = true;
        } catch (Throwable t) {
        }
        return xposedInstalled;
    }

    public static boolean showIfNeeded(Activity context, long accumulatedTrafficInMB) {
        return showIfNeeded(context, accumulatedTrafficInMB, null);
    }

    public static boolean showIfNeeded(Activity context, long accumulatedTrafficInMB, DismissListener dismissListener) {
        boolean shown = false;

        // Example: at 499 MB, with the class present and no existing tag, the dialog is shown and
        // true is returned; at 500 MB false is returned without probing the class, since && stops
        // early.
        if (accumulatedTrafficInMB < 500 &&
                XposedWarningDialog.isXposedInstalled() &&
                context.getFragmentManager().findFragmentByTag("XposedWarningDialog") == null) {
            XposedWarningDialog waDialog = new XposedWarningDialog();
            waDialog.dismissListener = dismissListener;
            waDialog.show(context.getFragmentManager(), "XposedWarningDialog");
            shown = true;
        }

        return shown;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        UsageEventLogger.logXposedWarningDialogDisplayed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_dialog_xposed_warning, container, false);

        TextView text = (TextView) view.findViewById(R.id.message);

        final String message = getString(R.string.v2_dialog_xposed_warning_message);
        // The placeholder is four characters long. If it sits at index 10, the range 10 to 14 is
        // replaced by the v2_faq text, and the link span covers index 10 up to 10 plus that text's
        // length.
        int placeholderIndex = message.indexOf("%1$s");
        assert placeholderIndex >= 0;

        if (placeholderIndex >= 0) {
            SpannableStringBuilder spannableMessage = new SpannableStringBuilder(message);
            String faqLink = getString(R.string.v2_faq);
            spannableMessage.replace(placeholderIndex, placeholderIndex + 4, faqLink);
            spannableMessage.setSpan(new URLSpan("http://www.vendor.example/help/app/faq"), placeholderIndex, placeholderIndex + faqLink.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(spannableMessage, TextView.BufferType.SPANNABLE);
            // Without a link movement method the span is drawn, but tapping it does nothing.
            text.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            text.setText(message);
        }

        view.findViewById(R.id.ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}

package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.opera.max.R;

/**
 * Fills the parts of the modal dialog layouts (v2_dialog_modal_*): icon, title, separator,
 * message, "don't show again" box and buttons. Each call expects its view in the layout set.
 */
public final class DialogHelper {
    /**
     * Static helpers only.
     */
    private DialogHelper() {
    }

    /** Shows the icon above the title, with the lower top spacer. */
    public static void setIcon(Activity dialog, int drawableId) {
        DialogViews.setImage(dialog, drawableId);
    }

    /**
     * Keeps the layout's own title style. setTitleAndSubtitle switches it to the smaller one.
     */
    public static void setTitle(Activity dialog, int stringId) {
        ((TextView) dialog.findViewById(R.id.v2_dialog_title)).setText(stringId);
    }

    /** A title with a subtitle under it; the title then takes the smaller style. */
    public static void setTitleAndSubtitle(Activity dialog, int titleId, int subtitleId) {
        TextView titleView = (TextView) dialog.findViewById(R.id.v2_dialog_title);
        TextView subtitleView = (TextView) dialog.findViewById(R.id.v2_dialog_subtitle);
        titleView.setText(titleId);
        // The (Context, int) form of setTextAppearance works on all API levels. The one-argument
        // form needs API 23.
        titleView.setTextAppearance(titleView.getContext(), R.style.v2_modal_dialog_title_smaller);
        subtitleView.setText(subtitleId);
        // The layout keeps the subtitle hidden until this makes it visible.
        subtitleView.setVisibility(View.VISIBLE);
    }

    /** Shows the divider under the title. */
    public static void showSeparator(Activity dialog) {
        dialog.findViewById(R.id.v2_dialog_title_divider).setVisibility(View.VISIBLE);
    }

    /**
     * Takes a string resource. Use setMessageText for text built at run time.
     */
    public static void setMessage(Activity dialog, int stringId) {
        ((TextView) dialog.findViewById(R.id.v2_dialog_message)).setText(stringId);
    }

    public static void setMessageText(Activity dialog, CharSequence message) {
        ((TextView) dialog.findViewById(R.id.v2_dialog_message)).setText(message);
    }

    /** Shows the "don't show again" box with the given state and listener. */
    public static void setCheckBox(Activity dialog, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        // The same box is set up each time, so its text, state and listener come only from this
        // call.
        CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.v2_dialog_checkbox);
        checkbox.setText(R.string.v2_dont_show_again);
        checkbox.setChecked(checked);
        // The listener is attached after setChecked, so the initial state is never reported to it.
        checkbox.setOnCheckedChangeListener(listener);
        checkbox.setVisibility(View.VISIBLE);
    }

    /** The OK button of the one-button layout. */
    public static void setSingleButton(Activity dialog, View.OnClickListener listener) {
        // Always labelled with the platform's OK string, whatever the dialog says.
        DialogViews.setButton((Button) dialog.findViewById(R.id.v2_dialog_button), android.R.string.ok, listener);
    }

    /** The left button of the two-button layouts. */
    public static void setFirstButton(Activity dialog, int stringId, View.OnClickListener listener) {
        // Only valid for layouts that have both buttons.
        DialogViews.setLeftButton(dialog, stringId, listener);
    }

    /** The right button of the two-button layouts. */
    public static void setSecondButton(Activity dialog, int stringId, View.OnClickListener listener) {
        DialogViews.setRightButton(dialog, stringId, listener);
    }
}

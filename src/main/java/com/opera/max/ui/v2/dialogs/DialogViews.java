/*
 * Static helpers that fill the shared modal dialog layouts by looking up fixed view ids. They work
 * only on an activity whose content view contains those ids; a missing id yields null and fails on
 * first use. setButton is the common step behind the left and right helpers. It is also called
 * directly with a button found in a fragment's view.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;

public final class DialogViews {
    /**
     * Always sets the tethering title in a smaller text style and shows the disconnected subtitle,
     * whatever activity calls it.
     */
    public static void setupTitle(Activity dialog) {
        TextView titleView = (TextView)dialog.findViewById(R.id.v2_dialog_title);
        TextView subtititleView = (TextView)dialog.findViewById(R.id.v2_dialog_subtitle);

        titleView.setText(R.string.v2_tethering);
        titleView.setTextAppearance(titleView.getContext(), R.style.v2_modal_dialog_title_smaller);
        subtititleView.setText(R.string.v2_opera_max_disconnected);
        subtititleView.setVisibility(View.VISIBLE);

    }

    public static void setImage(Activity dialog, int id) {
        ImageView image = (ImageView)dialog.findViewById(R.id.v2_dialog_image);
        // Showing the image switches the title's top spacing from the high spacer to the low one.
        View spaceLower = dialog.findViewById(R.id.v2_dialog_title_top_space_low);
        View spaceHigher = dialog.findViewById(R.id.v2_dialog_title_top_space_high);
        image.setImageResource(id);
        image.setVisibility(View.VISIBLE);
        spaceLower.setVisibility(View.VISIBLE);
        spaceHigher.setVisibility(View.GONE);

    }

    public static void setLeftButton(Activity dialog, int stringId, View.OnClickListener clickListener) {
        Button leftButton = (Button)dialog.findViewById(R.id.v2_dialog_button_left);
        setButton(leftButton, stringId, clickListener);
    }

    public static void setMessage(Activity dialog, CharSequence message, TextView.BufferType bufferType) {
        TextView messageView = (TextView)dialog.findViewById(R.id.v2_dialog_message);
        messageView.setText(message, bufferType);
    }

    /**
     * Package-private so the fragment dialog in this package can pass buttons it found in its own
     * view.
     */
    static void setButton(Button button, int stringId, View.OnClickListener clickListener) {
        button.setText(stringId);
        button.setOnClickListener(clickListener);
    }

    public static void setRightButton(Activity dialog, int stringId, View.OnClickListener clickListener) {
        Button rightButton = (Button)dialog.findViewById(R.id.v2_dialog_button_right);
        setButton(rightButton, stringId, clickListener);
    }
}

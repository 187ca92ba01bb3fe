/*
 * Builds long-duration toasts whose view is inflated from the app's toast layout, with the text
 * set into its text view; the String overload uses the NORMAL buffer type.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.R;

public final class ToastUtils {
    public static Toast makeToast(Context context, CharSequence text, TextView.BufferType buffer) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.v2_toast, null);
        ((TextView) toastView.findViewById(R.id.v2_toast_text)).setText(text, buffer);
        // The toast is returned unshown, so callers must call show().
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        return toast;
    }

    public static Toast makeToast(Context context, String text) {
        return makeToast(context, text, TextView.BufferType.NORMAL);
    }
}

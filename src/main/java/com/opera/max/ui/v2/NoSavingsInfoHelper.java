/*
 * Opens the no-savings info dialog from views. attachInfoListener gives a view one shared
 * listener, and that listener shows the dialog only when the clicked view's context is an
 * Activity.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.view.View;

public class NoSavingsInfoHelper {
    public static void showNoSavingsInfo(Activity activity) {
        NoSavingsInfoDialog.showDialog(activity);
    }

    public static void attachInfoListener(View view) {
        view.setOnClickListener(clickListener);
    }

    private static final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view whose context is not an Activity throws when assertions are on. Otherwise the
            // click is ignored.
            if (!assertionsOff && !(v.getContext() instanceof Activity))
                throw new AssertionError();

            if (v.getContext() instanceof Activity) {
                showNoSavingsInfo((Activity) v.getContext());
            }
        }
    };

    private static final boolean assertionsOff = !NoSavingsInfoHelper.class.desiredAssertionStatus();
}

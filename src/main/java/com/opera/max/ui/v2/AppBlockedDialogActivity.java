/*
 * Shows a dialog that lets the user keep blocking or allow an app, and closes when the device
 * leaves mobile data. Static methods choose the app, store it in pendingApp and start the
 * activity, and onCreate reads it back. Class-locked static state suppresses new dialogs while one
 * is visible between onStart and onStop. A launch flag set by showIfBlocked and consumed in
 * onCreate puts the dialog into rememberChoice mode: the buttons then only close it, and it stays
 * open on network changes. buildContentText puts the app's icon and bold label into the message.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.vpn.NetworkMonitor;
import com.opera.max.web.AppChangeChecker;
import com.opera.max.web.AppEntry;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.NetworkChangeListener;

import java.util.Set;

public class AppBlockedDialogActivity extends BaseVpnActivity implements NetworkChangeListener {
    /**
     * These statics are shared by all instances and are accessed only under the class lock.
     */
    private static boolean dialogSuppressed = false;
    private static AppEntry pendingApp = null;

    AppEntry blockedApp;
    boolean rememberChoice = false;

    private static synchronized void setDialogSuppressed(boolean suppressed) {
        dialogSuppressed = suppressed;
    }

    /**
     * Takes the first app in the set's iteration order from getApps(3) and hands it to the
     * notifier instead of opening the dialog directly.
     */
    public static synchronized void showNextBlocked(Context context) {
        if (!dialogSuppressed) {
            Set<AppEntry> apps = ApplicationManager.getInstance(context).getApps(3);
            if (!apps.isEmpty()) {
                AppEntry app = apps.iterator().next();
                AppBlockedNotifier.getInstance(context).notifyAppBlocked(app, true);
            }
        }
    }

    public static synchronized void showIfBlocked(Context context) {
        if (!dialogSuppressed) {
            Set<AppEntry> apps = ApplicationManager.getInstance(context).getApps(3);
            if (!apps.isEmpty()) {
                pendingApp = apps.iterator().next();

                // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. The launch
                // flag is set before startActivity so onCreate can consume it.
                Intent intent = new Intent(context, AppBlockedDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DialogLaunchFlag.set();
                context.startActivity(intent);
            }
        }
    }

     /**
      * Handles apps whose shouldShowDialog is false: the dialog opens right away when the checker
      * matches the uid.
      */
     public static synchronized void showBlockedDialog(Context context, AppEntry blockedApp, AppChangeChecker checker) {
         assert !blockedApp.shouldShowDialog();
         if (!dialogSuppressed && checker.matches(blockedApp.getUid())) {
             pendingApp = blockedApp;
             Intent intent = new Intent(context, AppBlockedDialogActivity.class);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             context.startActivity(intent);
         }
    }

     public static synchronized void maybeShowBlockedDialog(Context context, AppEntry blockedApp, AppChangeChecker checker) {
        assert blockedApp.shouldShowDialog();
        if (!dialogSuppressed) {
            AppBlockedNotifier notifier = AppBlockedNotifier.getInstance(context);
            // Timestamps are elapsedRealtime values keyed by uid and written by the left button. A
            // choice stored at 1,000,000 ms lets the notifier fire again from 44,200,000 ms.
            Long lastChoiceTime = (Long) notifier.timestamps.get(blockedApp.getUid());
            // Skip apps whose remembered choice is less than 12 hours old.
            boolean choiceExpired = lastChoiceTime == null
                    || SystemClock.elapsedRealtime() >= lastChoiceTime.longValue() + 43200000L;
            if (choiceExpired && checker.matches(blockedApp.getUid())) {
                notifier.notifyAppBlocked(blockedApp, false);
            }
        }
    }

    private static synchronized AppEntry getPendingApp() {
        return pendingApp;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 right after finish turns off the closing animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        // Closes on loss of network or on a non-mobile network, unless in rememberChoice mode.
        if (rememberChoice == false && (networkInfo == null || !NetworkMonitor.isMobileType(networkInfo.getType())))
            finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads pendingApp under the class lock; if another launch replaced it before this ran,
        // the newer app is shown.
        blockedApp = getPendingApp();
        getIntent();
        rememberChoice = DialogLaunchFlag.consume();
        setContentView(R.layout.v2_dialog_app_blocked);
        // In normal mode a touch outside does not dismiss the dialog, so the user must press a
        // button.
        if (!rememberChoice)
            setFinishOnTouchOutside(false);
        // Removed in onDestroy to match this registration.
        ConnectivityMonitor.getInstance(this).addListener(this);


        TextView content = (TextView) findViewById(R.id.v2_app_blocked_content_text);
        SpannableStringBuilder cs = buildContentText(this, blockedApp);
        content.setText(cs, TextView.BufferType.SPANNABLE);

        final CheckBox box = (CheckBox) findViewById(R.id.v2_app_blocked_remember_user_choice_checkbox);

        Button leftButton = (Button) findViewById(R.id.v2_app_blocked_left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!rememberChoice) {
                    // With the box checked, the dialog is suppressed for this app, the time is
                    // stored for maybeShowBlockedDialog and the app is temp-blocked, all under the
                    // class lock. Without it, the app is only temp-blocked.
                    if (box.isChecked()) {
                        synchronized (AppBlockedDialogActivity.class) {
                            AppBlockedNotifier notifier = AppBlockedNotifier.getInstance(AppBlockedDialogActivity.this);
                            AppEntry app = blockedApp;
                            app.suppressDialog();
                            notifier.timestamps.put(app.getUid(), SystemClock.elapsedRealtime());
                            app.setTempBlocked(true);
                        }
                    } else {
                        blockedApp.setTempBlocked(true);
                    }
                }
                finish();
            }
        });

        Button rightButton = (Button) findViewById(R.id.v2_app_blocked_right_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!rememberChoice) {
                    // With the box checked the block is lifted through setBlocked(false);
                    // otherwise only the temporary block is cleared.
                    if (box.isChecked()) {
                        blockedApp.setBlocked(false);
                    } else {
                        blockedApp.setTempBlocked(false);
                    }
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        ConnectivityMonitor.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setDialogSuppressed(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setDialogSuppressed(false);
    }

    static SpannableStringBuilder buildContentText(Context context, AppEntry appEntry) {
        Resources res = context.getResources();

        SpannableStringBuilder builder = new SpannableStringBuilder(
                res.getString(R.string.v2_dialog_app_blocked_dialog_content));

        // The placeholder is found with indexOf as a literal, not formatted.
        final String replacePattern = "%1$s";// not using regex!
        StringBuilder replacementBuilder = new StringBuilder();

        String asString = builder.toString();

        int iconLoc = asString.indexOf(replacePattern);
        assert (iconLoc >= 0);
        // If the placeholder is missing, the text comes back unchanged with no icon or bold.
        if (iconLoc >= 0) {
            // The first non-breaking space becomes the icon's slot and the second is a gap, so
            // bold starts at iconLoc + 2. With iconLoc 10 and label "Maps", the replacement length
            // is 6, bold covers 12 to 16 and the icon covers 10 to 11.
            replacementBuilder.append("\u00A0\u00A0").append(appEntry.getLabel());

            String replacement = replacementBuilder.toString();
            builder.replace(iconLoc, iconLoc + replacePattern.length(), replacement);
            builder.setSpan(new StyleSpan(Typeface.BOLD),
                    iconLoc + 2, iconLoc + replacement.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            Drawable icon = null;
            // Entries with children, and packages that are not found, fall back to the default
            // icon.
            if (!appEntry.hasChildren()) {
                try {
                    icon = context.getPackageManager().getApplicationIcon(appEntry.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (icon == null) {
                icon = AppIconCache.loadDefaultIcon(context);
            }
            final int iSize = res.getDimensionPixelSize(R.dimen.v2_app_blocked_dialog_app_icon_size);
            // An ImageSpan draws the drawable at its bounds, so it is set to a square of the
            // dimension size.
            icon.setBounds(new Rect(0, 0, iSize, iSize));

            ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);

            builder.setSpan(imageSpan,
                    iconLoc, iconLoc + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}

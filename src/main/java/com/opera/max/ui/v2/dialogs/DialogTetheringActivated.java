/*
 * Tells the user that tethering is active, either as a modal dialog or, when muted, as a toast,
 * limited to once per DELAY through a static timestamp. showIfNeeded decides whether to notify and
 * stamps lastShownTime. showDialog sets intent extras that onCreate reads to choose between a
 * one-button and a two-button layout and to decide what the action button does. The message string
 * may hold two zero-width-space markers. On medium density or higher, these become an inline
 * tethering icon followed by bold text. A checkbox writes the mute setting directly.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.BaseVpnActivity;
import com.opera.max.ui.v2.SettingKey;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.ui.v2.ToastUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.ForegroundAppPoller;
import com.opera.max.web.TetheringManager;

public class DialogTetheringActivated extends BaseVpnActivity {
    /**
     * Elapsed-realtime timestamp of the last dialog or toast, shared by all instances for the life
     * of the process; zero means nothing has been shown yet.
     */
    static long lastShownTime;

    /**
     * Fifteen minutes in milliseconds: 15 * 60000 = 900000.
     */
    private static final long DELAY = 15 * 60000L;

    private static final String EXTRA_SHOW_GO_TO_SETTINGS = "show.go.to.settings";
    /**
     * Set only together with EXTRA_SHOW_GO_TO_SETTINGS, when the settings app is already in front.
     */
    private static final String EXTRA_GO_TO_SETTINGS_VISIBLE = "android.settings.visible";

    private boolean startupChecked;

    public static void showIfNeeded(Context context) {
        TetheringManager tetheringManager = TetheringManager.getInstance(context);

        // Uses isTetheringAvailable here, while showDialog checks isTetheringEnabled and
        // canTetherNow to pick the button.
        boolean tetheringActive = tetheringManager.isTetheringAvailable();

        boolean clientDisconnected =
                SettingsHelper.getOption(context, SettingKey.CLIENT_DISCONNECTED);

        // Example: with lastShownTime at 600000 and now at 1300000 the gap is 700000, below DELAY,
        // so nothing is shown; from 1500000 on it shows again.
        boolean dialogNeeded = tetheringActive && !clientDisconnected &&
                (lastShownTime == 0 || (SystemClock.elapsedRealtime() - lastShownTime) >= DELAY);

        if (dialogNeeded) {
            if (!AppSettings.getInstance(context).muteTetheringDialog.getValue()) {
                showDialog(context);
            } else {
                showToast(context);
            }
            // Stamped for both dialog and toast, so a muted user also gets at most one toast per
            // DELAY.
            lastShownTime = SystemClock.elapsedRealtime();
        }
    }

    public static void showDialog(Context context) {
        Intent intent = new Intent(context, DialogTetheringActivated.class);
        // NEW_TASK lets this start from a non-activity context such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TetheringManager tetheringManager = TetheringManager.getInstance(context);
        if (!tetheringManager.isTetheringEnabled() || !tetheringManager.canTetherNow()) {
            intent.putExtra(EXTRA_SHOW_GO_TO_SETTINGS, true);
            // When the settings app is already on top, the dialog later shows only an OK button
            // instead of offering to open settings.
            if (StringUtils.areEqual(ForegroundAppPoller.getTopPackage(context), "com.android.settings")) {
                intent.putExtra(EXTRA_GO_TO_SETTINGS_VISIBLE, true);
            }
        }
        context.startActivity(intent);
    }

    public static void showToast(Context context) {
        String message = context.getString(R.string.v2_tethering_toast_message);
        ToastUtils.makeToast(context, message).show();
    }

    @Override
    public void finish() {
        super.finish();
        // Suppresses the exit animation for every way the dialog closes.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean showGoToSettings = getIntent() != null &&
                getIntent().getBooleanExtra(EXTRA_SHOW_GO_TO_SETTINGS, false);

        final boolean goToSettingsVisible = getIntent() != null &&
                getIntent().getBooleanExtra(EXTRA_GO_TO_SETTINGS_VISIBLE, false);

        // One button only when settings are needed and already visible; otherwise two buttons
        // whose left label depends on showGoToSettings.
        boolean showOneButton = showGoToSettings && goToSettingsVisible;

        int dialogLayout = showOneButton ? R.layout.v2_dialog_modal_one_button : R.layout.v2_dialog_modal_two_buttons;

        setContentView(dialogLayout);

        String fullMessage = getString(R.string.v2_tethering_message);

        // Fallback text with the markers stripped, used on low density or when the markers are
        // unusable.
        CharSequence message = fullMessage.replace("\u200b", ""); // remove delimiters

        TextView.BufferType bufferType = TextView.BufferType.NORMAL;

        if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
            int markerProlog = fullMessage.indexOf('\u200b');
            int markerEpilog = fullMessage.lastIndexOf('\u200b');
            // Requires two distinct markers with at least one character between them; a single
            // marker makes both indices equal and fails the test.
            if (markerProlog >= 0 && markerEpilog > 0 && markerEpilog > markerProlog + 1) {
                String prologText = fullMessage.substring(0, markerProlog);
                String innerText = fullMessage.substring(markerProlog + 1, markerEpilog);
                String epilogText = fullMessage.substring(markerEpilog + 1);

                SpannableStringBuilder messageBuilder =
                        new SpannableStringBuilder(prologText + "\u00A0\u00A0" + innerText + epilogText);
                message = messageBuilder;

                Drawable icon = getResources().getDrawable(R.drawable.v2_icon_tethering_16x16);
                int intrinsicWidth = icon.getIntrinsicWidth();
                int intrinsicHeight = icon.getIntrinsicHeight();
                // Falls back to a dimension resource when the drawable reports no intrinsic size,
                // so the image span still gets non-empty bounds.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    icon.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                } else {
                    int drawableSize = getResources().getDimensionPixelSize(R.dimen.v2_modal_dialog_content_inline_icon_size);
                    icon.setBounds(0, 0, drawableSize, drawableSize);
                }

                int iconStart = prologText.length();
                messageBuilder.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), iconStart, iconStart + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Skips the icon character and the second non-breaking space, which stays as a gap
                // before the bold text.
                int strongStart = iconStart + 2;
                int strongEnd = strongStart + innerText.length();
                messageBuilder.setSpan(new StyleSpan(Typeface.BOLD), strongStart, strongEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bufferType = TextView.BufferType.SPANNABLE;
            }

        }

        DialogViews.setImage(this, R.drawable.v2_logo);
        DialogViews.setupTitle(this);

        findViewById(R.id.v2_dialog_title_divider).setVisibility(View.VISIBLE);

        DialogViews.setMessage(this, message, bufferType);

        // Reflects the current mute setting; the listener saves each toggle immediately, before
        // any button is pressed.
        final boolean dontShowAgain = AppSettings.getInstance(this).muteTetheringDialog.getValue();

        CheckBox checkbox = (CheckBox)findViewById(R.id.v2_dialog_checkbox);
        checkbox.setText(R.string.v2_dont_show_again);
        checkbox.setChecked(dontShowAgain);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance(buttonView.getContext()).muteTetheringDialog.setValue(isChecked);
            }
        });
        checkbox.setVisibility(View.VISIBLE);

        if (showOneButton) {
            DialogViews.setButton((Button)findViewById(R.id.v2_dialog_button), android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            DialogViews.setLeftButton(this, showGoToSettings ? R.string.v2_go_to_settings : R.string.v2_disable, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Backdating by DELAY makes the next showIfNeeded call show again straight
                    // away, and unmuting ensures it comes as a dialog rather than a toast.
                    lastShownTime = SystemClock.elapsedRealtime() - DELAY;
                    AppSettings.getInstance(v.getContext()).muteTetheringDialog.setValue(false);
                    if (!showGoToSettings) {
                        TetheringManager.getInstance(v.getContext()).disableTethering();
                    } else {
                        if (!goToSettingsVisible) {
                            TetheringManager.openTetheringSettings(v.getContext());
                        }
                    }
                    finish();
                }
            });
            DialogViews.setRightButton(this, android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the display event to one log per activity instance rather than one per onStart.
        if (!startupChecked) {
            UsageEventLogger.logTetheringDialogDisplayed();
            startupChecked = true;
        }
    }
}

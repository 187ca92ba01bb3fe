package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.opera.max.R;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.UpdateResponse;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.UpdateChecker;

/**
 * Dialog shown while the server blocks this version; its button opens the app's store page. Back
 * moves the task behind, and the dialog closes once the block is lifted. A debug start (forced)
 * can be closed like any dialog.
 */
public class ForceUpdateActivity extends BaseDialogActivity {
    private boolean forced;

    /**
     * Any setting change re-checks the block. The key and value are ignored.
     */
    private final NoOpSettingListener settingsListener = new NoOpSettingListener() {
        @Override
        public void onOptionChanged(SettingKey key, boolean value) {
            if (!forced && !UpdateChecker.isBlocked()) {
                finish();
            }
        }
    };

    /**
     * Starts the dialog only while the version is blocked. Returns whether it was started.
     */
    public static boolean launchIfNeeded(Context context) {
        if (UpdateChecker.isBlocked()) {
            // Returning true lets the caller skip its own screen.
            context.startActivity(new Intent(context, ForceUpdateActivity.class));
            return true;
        }
        return false;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ForceUpdateActivity.class);
        // A forced start shows the dialog even when no block exists.
        intent.putExtra("forced", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forced = getIntent().getBooleanExtra("forced", false);
        if (!forced) {
            // With a real block, a touch outside must not dismiss the dialog.
            setFinishOnTouchOutside(false);
        }
        setContentView(R.layout.v2_dialog_force_update);

        findViewById(R.id.v2_dialog_force_update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logResponse(UpdateResponse.AGREED);
                IntentUtils.openUrl(ForceUpdateActivity.this, "market://details?id=" + getPackageName());
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!forced) {
            logResponse(UpdateResponse.POSTPONED);
            // The dialog is kept and only moved behind, so the user comes back to it.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The block may have been lifted while the dialog was in the background.
        if (!forced && !UpdateChecker.isBlocked()) {
            finish();
        } else {
            // The listener is added in onResume and removed in onPause. It is never registered
            // twice and fires only while the dialog is in front.
            AppSettings.getInstance(this).addListener(settingsListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.getInstance(this).removeListener(settingsListener);
    }

    private void logResponse(UpdateResponse response) {
        // The version stays empty if the package lookup fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UsageEventLogger.logForceUpdateRequested(version, response);
    }
}

/*
 * Asks the user to migrate, in two modes chosen by the forced extra. launch sets the extra, which
 * makes the dialog mandatory. launchIfRequired starts the dialog without the extra, and only when
 * MigrationChecker says migration is both required and needed. In the optional mode the dialog
 * ignores outside touches, back logs POSTPONED and sends the task to the background, and
 * migrationListener is attached in onResume and detached in onPause, so it only hears from
 * MigrationChecker while the activity is in the foreground.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.R;
import com.opera.max.util.AnalyticsEvent;
import com.opera.max.util.AnalyticsParam;
import com.opera.max.util.UpdateResponse;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.MigrationChecker;
import com.opera.max.web.MigrationListener;

public class ForceMigrationActivity extends BaseDialogActivity {

    private final MigrationListener migrationListener = new ForceMigrationListener(this);
    MigrationChecker migrationChecker;
    private boolean mandatory;

    public static boolean launchIfRequired(Context context) {
        boolean result = false;
        MigrationChecker migrationChecker = MigrationChecker.getInstance(context);
        // Both conditions must hold, and the return value tells the caller whether the activity
        // was started.
        if (migrationChecker.required && migrationChecker.isMigrationNeeded()) {
            context.startActivity(new Intent(context, ForceMigrationActivity.class));
            result = true;
        }
        return result;
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, ForceMigrationActivity.class);
        intent.putExtra("forced", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        migrationChecker = MigrationChecker.getInstance(this);

        getIntent();
        mandatory = getIntent().getBooleanExtra("forced", false);
        if (!mandatory) {
            // In the optional mode a touch outside the dialog does not close it.
            setFinishOnTouchOutside(false);
        }
        setContentView(R.layout.v2_dialog_force_migration);

        findViewById(R.id.v2_dialog_force_migration_button)
                .setOnClickListener(new MigrationButtonListener(this));
    }

    @Override
    public void onBackPressed() {
        if (!mandatory) {
            logUserChoice(UpdateResponse.POSTPONED);
            moveTaskToBack(true);
        } else {
            // In the mandatory mode back falls through to the default behaviour.
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!mandatory) {
            // If migration is no longer required, close the activity
            if (migrationChecker.isMigrationNeeded() && migrationChecker.required) {
                migrationChecker.addListener(migrationListener);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!mandatory) {
            migrationChecker.removeListener(migrationListener);
        }
    }

    final void logUserChoice(UpdateResponse choice) {
        // Records the choice under its enum constant name, for example POSTPONED.
        UsageEventLogger.log(getApplicationContext(), AnalyticsEvent.FORCE_MIGRATION_REQUESTED,
                AnalyticsParam.USER_INTERACTION, choice.name());
    }

}

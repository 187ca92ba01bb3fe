/*
 * Shows migration progress on a three-page ViewFlipper: page 0 with an animated cart wheel while
 * the migration runs, page 1 on success and page 2 on failure. Normally the page follows
 * MigrationManager.state. While that state is not done, an observer is registered in onResume and
 * removed in onPause. When the activity is started through launchProgress, launchFailed or
 * launchFinished, the reopened extra pins the page to the passed MigrationScreen and no migration
 * is started. A state of MIGRATION_DONE finishes this activity and opens the main screen.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.opera.max.R;
import com.opera.max.util.AnalyticsEvent;
import com.opera.max.util.ProgressTimer;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.MigrationManager;
import com.opera.max.web.MigrationObserver;
import com.opera.max.web.MigrationState;
import com.opera.max.web.NotificationIntents;
import com.opera.max.web.ObserverWrapper;

public class MigrationActivity extends BaseDialogActivity {

    private final MigrationObserver migrationObserver = new MigrationObserverImpl(this);
    private ViewFlipper switcher;
    private AnimationDrawable cartWheel;
    MigrationManager migrationManager;
    /**
     * True while migrationObserver is registered; it guards against adding the observer twice and
     * tells onPause whether to remove it.
     */
    private boolean listening;

    long startTime;
    ProgressTimer timer;
    private MigrationScreen screen;
    /**
     * When set, showScreen uses screen instead of the live manager state.
     */
    boolean reopened;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MigrationActivity.class));
    }

    public static void launchProgress(Context context) {
        launchScreen(context, MigrationScreen.PROGRESS);
    }

    public static void launchFailed(Context context) {
        launchScreen(context, MigrationScreen.FAILED);
    }

    public static void launchFinished(Context context) {
        launchScreen(context, MigrationScreen.FINISHED);
    }

    private static void launchScreen(Context context, MigrationScreen migrationScreen) {
        Intent intent = new Intent(context, MigrationActivity.class);
        intent.putExtra("reopened", true);
        // The screen travels as its ordinal and is turned back into a MigrationScreen in onCreate.
        intent.putExtra("screen.extra", migrationScreen.ordinal());
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_migration);

        Intent intent = getIntent();
        reopened = intent.getBooleanExtra("reopened", false);

        if (reopened && intent != null) {
            // A missing screen.extra falls back to PROGRESS.
            screen = MigrationScreen.values()[intent.getIntExtra("screen.extra", MigrationScreen.PROGRESS.ordinal())];
        }

        switcher = (ViewFlipper) findViewById(R.id.switcher);

        Button uninstallButton = (Button) findViewById(R.id.v2_migration_uninstall_button);
        uninstallButton.setOnClickListener(new UninstallClickListener(this));

        Button continueButton = (Button) findViewById(R.id.v2_migration_continue_button);
        continueButton.setOnClickListener(new ContinueClickListener(this));

        Button retryButton = (Button) findViewById(R.id.v2_migration_retry_button);
        retryButton.setOnClickListener(new RetryClickListener(this));

        Button failedContinueButton = (Button) findViewById(R.id.v2_migration_failed_continue_button);
        failedContinueButton.setOnClickListener(new FailedContinueClickListener(this));

        cartWheel = (AnimationDrawable) ((ImageView) findViewById(R.id.v2_migration_cart_wheel))
                .getDrawable();
        migrationManager = MigrationManager.getInstance(this);

        // A migration is started and logged only on a first open while the state is not yet done.
        if (!(migrationManager.state.isDone() || reopened)) {
            UsageEventLogger.log(this.getApplicationContext(), AnalyticsEvent.MIGRATION_STARTED);
            startMigration();
        }

        ImageView failedCart = (ImageView) findViewById(R.id.v2_migration_failed_cart);
        ImageView failedWheel = (ImageView) findViewById(R.id.v2_migration_failed_wheel);
        
        // Alpha 128 of 255 shows the failed cart and wheel at about half opacity. setImageAlpha
        // exists from API 16 on, and older devices use setAlpha.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            failedCart.setImageAlpha(128);
            failedWheel.setImageAlpha(128);
        } else {
            failedCart.setAlpha(128);
            failedWheel.setAlpha(128);
        }

        // The initial page is set without animation.
        showScreen(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the state is done, the page is redrawn only if timer is null. When it is not done,
        // the observer is registered so later state changes reach the activity.
        if (migrationManager.state.isDone()) {
            if (timer == null) {
                showScreen(false);
            }
        } else {
            registerObserver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (listening) {
            migrationManager.observers.removeObserver(migrationObserver);
            listening = false;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The wheel runs only while the window has focus and the progress page is shown; any other
        // change stops it.
        if (hasFocus && switcher.getDisplayedChild() == 0) {
            cartWheel.start();
        } else {
            cartWheel.stop();
        }
    }

    final void startMigration() {
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so durations
        // measured from startTime stay valid.
        startTime = SystemClock.elapsedRealtime();

        // While the manager reports pending, the page waits for the observer; otherwise the
        // current state is shown at once with a slide.
        if (migrationManager.isPending()) {
            registerObserver();
        } else {
            showScreen(true);
        }
    }

    final void openMainScreen() {
        // The activity is finished before the main screen starts so it does not remain behind it.
        finish();
        startActivity(NotificationIntents.createMainIntent(this));
    }

    final void showScreen(boolean withAnimation) {
        MigrationState migrationState;
        // A reopened launch maps the requested screen onto a state, and PROGRESS or any other
        // value maps to MIGRATION_IN_PROGRESS.
        if (reopened) {
            switch (screen) {
                case FAILED: {
                    migrationState = MigrationState.MIGRATION_FINISHED_FAIL;
                    break;
                }
                case FINISHED: {
                    migrationState = MigrationState.MIGRATION_FINISHED_OK;
                    break;
                }
                default: {
                    migrationState = MigrationState.MIGRATION_IN_PROGRESS;
                    break;
                }
            }
        } else {
            migrationState = migrationManager.state;
        }

        if (withAnimation) {
            switcher.setInAnimation(this, R.anim.slide_in_right_to_left);
            switcher.setOutAnimation(this, R.anim.slide_out_right_to_left);
        } else {
            // Null animations make the page change instantly.
            switcher.setInAnimation(null);
            switcher.setOutAnimation(null);
        }

        switch (migrationState) {
            // Not started and in progress share the progress page. The wheel starts here only with
            // window focus; otherwise onWindowFocusChanged starts it later.
            case MIGRATION_NOT_STARTED:
            case MIGRATION_IN_PROGRESS:
                switcher.setDisplayedChild(0);
                if (hasWindowFocus()) {
                    cartWheel.start();
                }
                break;
            case MIGRATION_FINISHED_OK:
                switcher.setDisplayedChild(1);
                break;
            case MIGRATION_FINISHED_FAIL:
                switcher.setDisplayedChild(2);
                break;
            case MIGRATION_DONE:
                openMainScreen();
                break;
            default:
                break;
        }
    }

    private void registerObserver() {
        // The listening flag keeps repeated calls from onResume and startMigration down to one
        // registration, and onPause clears it.
        if (!listening) {
            migrationManager.observers.addObserver(new ObserverWrapper(migrationObserver));
            listening = true;
        }
    }
}

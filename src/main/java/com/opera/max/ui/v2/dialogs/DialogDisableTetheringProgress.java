/*
 * Shows a progress screen while tethering is being turned off, and closes itself once the manager
 * reports it disabled, but not before MIN_SHOW_TIME has passed since onCreate. A manager listener
 * and an immediate check in onCreate both call finishWhenReady. finishWhenReady either finishes at
 * once or schedules finishTimer for the time that remains. onDestroy cancels the timer and
 * unregisters the listener.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BaseVpnActivity;
import com.opera.max.util.DelayedTask;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.TaskCallback;

public class DialogDisableTetheringProgress extends BaseVpnActivity {
    /**
     * Minimum time in milliseconds the screen stays visible, measured on the elapsedRealtime
     * clock.
     */
    private static final long MIN_SHOW_TIME = 3000;

    TetheringManager manager;
    private long startTime;
    private boolean finishScheduled;

    private final TaskCallback tetheringListener = new TaskCallback() {
        @Override
        public void execute() {
            if (!manager.isTetheringEnabled()) {
                finishWhenReady();
            }
        }
    };

    private final DelayedTask finishTimer = new DelayedTask() {
        @Override
        protected void execute() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = TetheringManager.getInstance(this);

        startTime = SystemClock.elapsedRealtime();

        setContentView(R.layout.v2_dialog_modal_in_progress);
        TextView tv = (TextView) findViewById(R.id.v2_dialog_message);
        tv.setText(R.string.v2_disabling_tethering);

        manager.addListener(tetheringListener);

        // Covers the case where tethering was already off before the listener had a chance to
        // fire.
        if (!manager.isTetheringEnabled()) {
            finishWhenReady();
        }

    }

    final void finishWhenReady() {
        // Repeated listener callbacks must not schedule the timer more than once.
        if (finishScheduled)
            return;

        long finishTime = startTime + MIN_SHOW_TIME;
        // Example: if tethering turns off 1200 ms after start, remaining is 1800 and the timer
        // finishes the activity then; at 3500 ms remaining is negative and it finishes
        // immediately.
        long remaining = finishTime - SystemClock.elapsedRealtime();
        if (remaining > 0) {
            finishTimer.schedule(remaining);
            finishScheduled = true;
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishTimer.cancel();
        manager.removeListener(tetheringListener);
    }

    public static void launchIfTetheringOn(Context context) {
        TetheringManager manager = TetheringManager.getInstance(context);
        if (manager.isTetheringEnabled()) {
            context.startActivity(new Intent(context, DialogDisableTetheringProgress.class));
        }
    }

    public static void launch(Context context) {
        context.startActivity(new Intent(context, DialogDisableTetheringProgress.class));
    }

}

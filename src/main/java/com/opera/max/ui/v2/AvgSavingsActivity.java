/*
 * Shows a dialog ranking up to five apps by average savings. It starts on the scanning page of a
 * two-page ViewFlipper and moves to the results page. The list comes from AvgSavingsPrefs, or from
 * a fixed sample list when the debug.stubs extra is set, and with fewer than three entries the
 * activity closes at once. Unless the do_not_scan extra jumps straight to the results, onResume
 * schedules scanTimeoutTask after SCAN_TIMEOUT. onDestroy stops the SavingsScanner and cancels
 * that task.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.opera.max.R;
import com.opera.max.web.SavingsScanner;

import java.util.ArrayList;
import java.util.List;

public class AvgSavingsActivity extends BaseDialogActivity {

    private static final int MAX_TOP_SAVINGS_APPS = 5;
    /**
     * Delay in milliseconds, 3 seconds, before scanTimeoutTask runs after a resume while the scan
     * is not done.
     */
    private static final int SCAN_TIMEOUT = 3000;
    SavingsScanner savingsScanner;
    ViewFlipper switcher;
    private Handler handler = new Handler();
    private ListView appList;
    private boolean demoMode;
    String percentFormat;
    /**
     * Set once the results page is shown, and onResume checks it so the timeout is not scheduled
     * again.
     */
    boolean scanDone;

    private Runnable scanTimeoutTask = new ScanTimeoutTask(this);

    public static void launch(Context context, boolean doNotScan) {
        Intent intent = new Intent(context, AvgSavingsActivity.class);
        intent.putExtra("do_not_scan", doNotScan);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();
        demoMode = getIntent().getBooleanExtra("debug.stubs", false);

        setContentView(R.layout.v2_activity_scan_savings);
        switcher = (ViewFlipper) findViewById(R.id.switcher);
        switcher.setDisplayedChild(0);

        savingsScanner = new SavingsScanner(this, MAX_TOP_SAVINGS_APPS);

        percentFormat = getString(R.string.v2_percent_format);

        appList = (ListView) findViewById(R.id.v2_list);
        List<AppSavings> apps;
        if (!demoMode) {
            apps = AvgSavingsPrefs.getInstance(this).getApps();
        } else {
            apps = new ArrayList<>();
            apps.add(new AppSavings("com.google.android.youtube", 0.65f));
            apps.add(new AppSavings("com.android.chrome", 0.49f));
            apps.add(new AppSavings("com.google.android.videos", 0.46f));
            apps.add(new AppSavings("com.google.android.apps.plus", 0.44f));
            apps.add(new AppSavings("com.android.vending", 0.31f));
        }

        AppListAdapter adapter = new AppListAdapter(this, getLayoutInflater(), apps);
        // The check runs before setAdapter, so a closed activity never binds the list; for
        // example, a stored list of two apps finishes here.
        if (adapter.getCount() < 3) {
            // Not enough apps to show.
            finish();
            return;
        }
        appList.setAdapter(adapter);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("do_not_scan")) {
                // Shows the results page without animation, and scanDone stops onResume from
                // posting the timeout.
                switcher.setDisplayedChild(1);
                scanDone = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (savingsScanner != null) {
            savingsScanner.stop();
            savingsScanner = null;
        }

        handler.removeCallbacks(scanTimeoutTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!scanDone) {
            handler.postDelayed(scanTimeoutTask, SCAN_TIMEOUT);
        }
    }

    // Slides over to the results page.
    void showScanResults() {
        // Marked done before the switch so a later onResume skips the timeout, and the two
        // animations are set first so the move to page 1 slides right to left.
        scanDone = true;
        switcher.setInAnimation(this, R.anim.slide_in_right_to_left);
        switcher.setOutAnimation(this, R.anim.slide_out_right_to_left);
        switcher.setDisplayedChild(1);
    }
}

/*
 * Hosts the first-run onboarding pager and lets intent extras shape it. The static starters choose
 * a mode: intro mode with an optional jump to the second page, a debug mode in which back closes
 * the screen and OEM colors or no savings can be forced, or a plain launch while the
 * first-run-shown setting is false. Page changes update the circle indicator, and reaching page 1
 * asks its fragment to schedule a fallback and locks swiping while it scans; onFinished, called
 * through RefreshCallback, unlocks it. dispatchTouchEvent records an obscured-window flag that
 * other code can read through isTouchFlagSet.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.opera.max.R;
import com.opera.max.web.VpnApprovalChecker;

public class FirstRunActivity extends BaseVpnActivity implements RefreshCallback {

    public static void startIntro(Context context, boolean doNoScan) {
        Intent intent = new Intent(context, FirstRunActivity.class);
        intent.putExtra("introduction", true);
        intent.putExtra("dont_scan", doNoScan);
        context.startActivity(intent);

        // The slide animation is applied only when the caller is an activity, because
        // overridePendingTransition exists only there.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(
                    R.anim.slide_in_right_to_left,
                    R.anim.slide_out_right_to_left);
        }
    }

    public static void startForOem(Context context, boolean forceOem, boolean debugNoSavings) {
        Intent intent = new Intent(context, FirstRunActivity.class);
        intent.putExtra("debug.stubs", true);
        intent.putExtra("force.oem", forceOem);
        intent.putExtra("debug.no.savings", debugNoSavings);
        context.startActivity(intent);
    }

    public static boolean launchIfNeeded(Context context) {
        // Starts the activity only when the first-run setting is not yet set, and returns true
        // exactly when it launched it.
        boolean result = !AppSettings.getInstance(context).getOption(SettingKey.FIRST_RUN_EXPERIENCE_SHOWN);
        if (result) {
            Intent intent = new Intent(context, FirstRunActivity.class);
            context.startActivity(intent);
        }
        return result;
    }

    public static void start(Context context) {
        startIntro(context, false);
    }

    ViewPagerEx viewPager;
    CirclePageTabIndicator pageTabs;

    boolean introduction;
    boolean dontScan;
    boolean canFinish;
    /**
     * Defaults to VpnApprovalChecker.enabled and is replaced only when the intent carries
     * force.oem.
     */
    boolean forceOem = VpnApprovalChecker.enabled;
    boolean debugNoSavings;

    private boolean touchFlag;

    /**
     * Slot 0 holds the first indicator color; slot 1 holds the EULA color when forceOem is set,
     * otherwise the third color.
     */
    final int[] indicatorColors = new int[2];

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int pos) {
            pageTabs.setCurrentPage(pos, 0.0f);
            if (pos == 1) {
                // Looks up the position-1 fragment by the "android:switcher:<pager id>:<position>"
                // tag format used by FragmentPagerAdapter; a null result is skipped.
                FirstRunFragment scanPage = (FirstRunFragment) getFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
                if (scanPage != null) {
                    scanPage.scheduleFallback();
                    if (scanPage.isScanning()) {
                        // Swiping stays locked until onFinished turns it back on.
                        viewPager.setSwipeEnabled(false);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            // Forwards the page and its fractional offset, for example pos 0 with offset 0.5 while
            // halfway toward page 1.
            pageTabs.setCurrentPage(pos, posOffset);
        }

        @Override
        public void onPageScrollStateChanged(int pos) {
        }
    };

    @Override
    public final void onFinished() {
        viewPager.setSwipeEnabled(true);
    }

    public final boolean isTouchFlagSet() {
        return touchFlag;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Remembers whether the touch went through while the window was obscured.
        touchFlag = (motionEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED;
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Intro mode closes with the reverse slide; otherwise the activity closes only for a debug
     * launch, else the task goes to the background so onboarding cannot be skipped.
     */
    @Override
    public void onBackPressed() {
        if (introduction) {
            finish();
            overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
        } else if (canFinish) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_first_run);

        introduction = getIntent().getBooleanExtra("introduction", false);
        dontScan = getIntent().getBooleanExtra("dont_scan", false);

        Intent intent = getIntent();
        canFinish = intent.getBooleanExtra("debug.stubs", false);
        if (intent != null && intent.hasExtra("force.oem")) {
            forceOem = intent.getBooleanExtra("force.oem", forceOem);
        }
        if (intent != null && intent.hasExtra("debug.no.savings")) {
            debugNoSavings = intent.getBooleanExtra("debug.no.savings", false);
        }

        viewPager = (ViewPagerEx) findViewById(R.id.v2_first_run_view_pager);
        // Keeps up to three pages on each side alive, so the scan page's fragment persists while
        // the user moves away from it.
        viewPager.setOffscreenPageLimit(3);
        FirstRunPagerAdapter pagerAdapter = new FirstRunPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The jump to page 1 happens before the listener is attached, so onPageSelected does not
        // run for it.
        if (dontScan) {
            viewPager.setCurrentItem(1);
        }
        viewPager.setOnPageChangeListener(pageChangeListener);

        indicatorColors[0] = getResources().getColor(R.color.v2_activity_first_run_indicator_color1);
        indicatorColors[1] = forceOem ?
                getResources().getColor(R.color.v2_activity_first_run_indicator_eula) :
                getResources().getColor(R.color.v2_activity_first_run_indicator_color3);

        pageTabs = (CirclePageTabIndicator) findViewById(R.id.v2_first_run_page_tabs);
        pageTabs.setTabCount(pagerAdapter.getCount());
        pageTabs.setColorProvider(pagerAdapter);
    }
}

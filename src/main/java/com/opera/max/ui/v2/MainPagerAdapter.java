/*
 * Provides the main screen's three pages: daily timeline, monthly usage and charge-up. For each
 * position, getPageView returns the matching view held on MainActivity (dayPicker, monthPicker or
 * chargeUpTab), so fragments and views stay in the same order.
 */
package com.opera.max.ui.v2;

import android.app.Fragment;
import android.view.View;

final class MainPagerAdapter extends FragmentPagerAdapter implements CarouselAdapter {
    public MainPagerAdapter(MainActivity activity) {
        super(activity.getFragmentManager());
        this.activity = activity;
    }

    @Override
    public final Fragment getItem(int position) {
        // With assertions off, any position that is not 0 or 1, including a negative one, falls to
        // the default branch and gets a ChargeUp2Fragment.
        if (!assertionsOff && (position < 0 || position >= getCount()))
            throw new AssertionError();

        switch (position) {
            case 0:
                // Each call builds a new fragment instance.
                return new DailyTimelineFragment();
            case 1:
                return new MonthlyUsageFragment();
            default:
                return new ChargeUp2Fragment();
        }
    }

    @Override
    public final int getCount() {
        return 3;
    }

    @Override
    public final View getPageView(int position) {
        switch (position) {
            case 0:
                return activity.dayPicker;
            case 1:
                return activity.monthPicker;
            default:
                // With assertions off, every position other than 0 and 1 returns chargeUpTab.
                if (!assertionsOff && position != 2)
                    throw new AssertionError();
                return activity.chargeUpTab;
        }
    }

    final MainActivity activity;

    /**
     * The assertion status follows MainActivity, not this class.
     */
    private static final boolean assertionsOff = !MainActivity.class.desiredAssertionStatus();
}

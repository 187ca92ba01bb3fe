/*
 * Backs a two-page carousel: getItem builds the fragment for a position and getPageView returns
 * the picker view the activity holds, position 0 daily and position 1 monthly.
 */
package com.opera.max.ui.v2;

import android.app.Fragment;
import android.view.View;

final class AppDetailsPagerAdapter extends FragmentPagerAdapter implements CarouselAdapter {
    final AppDetailsActivity activity;

    public AppDetailsPagerAdapter(AppDetailsActivity activity) {
        super(activity.getFragmentManager());
        this.activity = activity;
    }

    @Override
    public final Fragment getItem(int position) {

        // A new fragment is built on each call; any position other than 0 falls to the monthly
        // page, and the assert only fires when assertions are enabled.
        switch (position) {
            case 0:
                return new AppDailyFragment();

            default:
                assert position <= 1;
                return new AppMonthlyFragment();
        }

    }

    @Override
    public final int getCount() {
        // Page count; it must match the cases in getItem and getPageView.
        return 2;
    }

    @Override
    public final View getPageView(int position) {
        switch (position) {
            case 0:
                return activity.dayPicker;

            default:
                assert position == 1;
                return activity.monthPicker;
        }
    }
}

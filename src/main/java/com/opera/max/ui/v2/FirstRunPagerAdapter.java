/*
 * Supplies the first-run pages to a pager, building each one from flags held on the hosting
 * FirstRunActivity. Position 0 is the about page, 1 is FirstRunFragment and 2 is the EULA page.
 * mapValue gives the page indicator colour for each position.
 */
package com.opera.max.ui.v2;

import android.app.Fragment;

public final class FirstRunPagerAdapter extends FragmentPagerAdapter implements IntMapper {
    final FirstRunActivity activity;

    public FirstRunPagerAdapter(FirstRunActivity activity) {
        super(activity.getFragmentManager());
        this.activity = activity;
    }

    @Override
    public final Fragment getItem(int position) {
        // Any position other than 0, 1 or 2 returns null.
        Fragment frag = null;
        switch (position) {
            case 0:
                frag = FirstRunAboutFragment.newInstance();
                break;
            case 1:
                frag = FirstRunFragment.newInstance(activity.dontScan, activity.canFinish,
                        activity.debugNoSavings);
                break;
            case 2:
                frag = FirstRunEulaFragment.newInstance(activity.forceOem);
                break;
        }
        return frag;
    }

    @Override
    public final int getCount() {
        // When introduction is set, only positions 0 and 1 exist, so the EULA page is never
        // reached.
        return activity.introduction ? 2 : 3;
    }

    @Override
    public final int mapValue(int position) {
        switch (position) {
            case 0:
                return activity.indicatorColors[0];
            default:
                return activity.indicatorColors[1];
        }
    }
}

package com.opera.max.ui.v2;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Forwards the page events of the ViewPager to its CarouselView.
 */
final class CarouselPageListener implements ViewPager.OnPageChangeListener {
    final CarouselView carousel;

    /**
     * @param carousel The Carousel object that follows the pager.
     */
    CarouselPageListener(CarouselView carousel) {
        this.carousel = carousel;
    }

    private int lastState;

    /**
     * Called when a page gets selected. The carousel pages are only re-selected while the pager is idle.
     *
     * @param position The new position of the pager.
     */
    @Override
    public final void onPageSelected(int position) {
        // Page selection during a drag or settle is left to the scroll callback, which moves the
        // pages itself.
        if (lastState == ViewPager.SCROLL_STATE_IDLE) {
            carousel.selectPage(carousel.pager.getCurrentItem());
            if (carousel.listener != null) {
                CarouselListener listener = carousel.listener;
                carousel.pager.getCurrentItem();
                View current = carousel.currentView;
            }
        }
    }

    /**
     * Called while the pager scrolls; repositions the displayed pages.
     *
     * @param position Index of the first page currently being displayed.
     * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Past the middle, the next page becomes the current one.
        if (positionOffset > 0.5F) {
            position++;
        }
        carousel.layoutPages(position, positionOffset, false);
        // Scrolling has started if the previous pixel offset was zero and this one isn't.
        boolean stateChange = (carousel.scrollState == 0) && (positionOffsetPixels != 0);
        carousel.scrollState = positionOffsetPixels;
        if (stateChange && carousel.listener != null) {
            CarouselListener listener = carousel.listener;
            carousel.pager.getCurrentItem();
            View current = carousel.currentView;
        }
    }

    /**
     * Called when the scroll state of the pager changes.
     *
     * @param state One of the SCROLL_STATE_* constants.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {
        // The last state gates page re-selection in the selection callback.
        lastState = state;
        if (carousel.listener != null && state == ViewPager.SCROLL_STATE_IDLE) {
            CarouselListener listener = carousel.listener;
            carousel.pager.getCurrentItem();
            View current = carousel.currentView;
        }
    }
}

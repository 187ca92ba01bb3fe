package com.opera.max.ui.v2;

import android.view.View;

/**
 * Supplies the page views displayed by the Carousel.
 */
public interface CarouselAdapter {
	/**
	 * This method is used to supply a View to the Carousel.
	 *
	 * @param position This is the index of the requested view.
	 * @return The View at the provided position.
	 */
	View getPageView(int position);

	// The number of pages.
	int getCount();
}

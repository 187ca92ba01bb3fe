package com.opera.max.ui.v2;

import android.view.View;

/**
 * Events sent by the carousel when the selected page changes.
 */
public interface CarouselListener {

	/**
	 * A new page has been put in the center of the carousel.
	 *
	 * @param previous The previously selected view, or null.
	 * @param index The current page index.
	 * @param active The view that is now in the center.
	 */
	void onSelectionChanged(View previous, int index, View active);
}

package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;

/**
 * CarouselView shows the pages of a ViewPager as a carousel: the current page is
 * laid out around the center and the pages before and after it are shown at the
 * sides. The pages are measured individually, so they can have different sizes.
 *
 * The page views are provided by a CarouselAdapter. The carousel is attached to a
 * ViewPager using the setup function and follows the pager's page changes.
 */
public class CarouselView extends ViewGroup {

	private static final int[] ATTRS = new int[] {
			android.R.attr.gravity,
			R.attr.viewSpacing
	};

	// Vertical alignment of the pages, read from the theme.
	private int gravity;

	// Added to the position offset when placing the current page.
	private static final float CENTER_ALIGNMENT_RATIO = 0.5F;

	// This controls the width of the stage (along with the padding values for left & right.)
	private static final float PRIMARY_PAGE_WIDTH = 0.8F;

	// Set while the page views are being replaced; layout requests are ignored meanwhile.
	private boolean updating;

	// The minimum gap between the current page and the pages on its sides.
	private int pageSpacing = 10;

	// The position of the page currently placed at the center.
	private int currentPosition = -1;

	// The offset used for the last layout. Layout is skipped if it has not changed (unless forced.)
	private float lastOffset = -1;

	// The last scroll offset in pixels reported by the pager.
	int scrollState;

	// Set while the pages are being positioned, so that selecting pages does not lay them out again.
	private boolean positioning;

	// Receives the page events of the pager.
	private final CarouselPageListener pageListener = new CarouselPageListener(this);

	// Controlling the carousel delegates to the viewpager
	ViewPager pager;

	// The adapter providing the page views.
	private CarouselAdapter adapter;

	// A listener notified when the selected page changes.
	CarouselListener listener;

	// The view before the selected one, if any.
	View previousView;

	// The selected view.
	View currentView;

	// The view after the selected one, if any.
	View nextView;

	/**
	 * Creates an instance of the CarouselView from within a program.
	 *
	 * @param context The context for the view.
	 */
	public CarouselView(Context context) {
		this(context, null);
	}

	/**
	 * Creates an instance of the CarouselView from a resource (typically).
	 *
	 * @param context The context for the view.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pageSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageSpacing, getResources().getDisplayMetrics());
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ATTRS);
		try {
			gravity = styledAttributes.getInteger(0, Gravity.BOTTOM);
			pageSpacing = styledAttributes.getDimensionPixelSize(1, pageSpacing);
		} finally {
			styledAttributes.recycle();
		}
	}

	/**
	 * This method is used to update the three views displayed by the Carousel (picking up a new previousView,
	 * currentView and nextView.)
	 *
	 * @param position The index of the center item in the carousel pager.
	 */
	final void selectPage(int position) {
		int pages = adapter != null ? adapter.getCount() : 0;

		// Layout requests are suppressed while views are removed and added, so each addView does
		// not trigger a separate layout pass.
		updating = true;
		// Detach everything first.
		if (previousView != null) {
			removeView(previousView);
			previousView = null;
		}
		if (currentView != null) {
			removeView(currentView);
			currentView = null;
		}
		if (nextView != null) {
			removeView(nextView);
			nextView = null;
		}
		// Add the views from the adapter (if available) that go on the right and left of the center (current)
		// view.
		if (position > 0 && adapter != null) {
			previousView = adapter.getPageView(position - 1);
			if (previousView != null) {
				addView(previousView);
			}
		}
		if (position < pages && adapter != null) {
			currentView = adapter.getPageView(position);
			if (currentView != null) {
				addView(currentView);
			}
		}
		if (position + 1 < pages && adapter != null) {
			nextView = adapter.getPageView(position + 1);
			if (nextView != null) {
				addView(nextView);
			}
		}
		// All three pages are measured against the same available space.
		int widthSpace = getWidth() - getPaddingLeft() - getPaddingRight();
		int heightSpace = getHeight() - getPaddingTop() - getPaddingBottom();
		// Pages get at most 80% of the inner width, e.g. 400 px inner width gives a 320 px limit.
		int realWidthSpec = MeasureSpec.makeMeasureSpec((int) (widthSpace * PRIMARY_PAGE_WIDTH), MeasureSpec.AT_MOST);
		int realHeightSpec = MeasureSpec.makeMeasureSpec(heightSpace, MeasureSpec.AT_MOST);
		// Measure the views (which may not already be up to date.)
		if (previousView != null) {
			previousView.measure(realWidthSpec, realHeightSpec);
		}
		if (currentView != null) {
			currentView.measure(realWidthSpec, realHeightSpec);
		}
		if (nextView != null) {
			nextView.measure(realWidthSpec, realHeightSpec);
		}
		int oldPosition = currentPosition;
		// Keep track of the position that's been used.
		currentPosition = position;
		// Position the pages now, unless this was called while positioning them.
		if (!positioning) {
			layoutPages(position, lastOffset, false);
		}
		updating = false;
		if (listener != null && oldPosition != position) {
			// The adapter is assumed non-null here because a listener only fires after setup has
			// supplied one.
			View oldView = oldPosition >= 0 ? adapter.getPageView(oldPosition) : null;
			listener.onSelectionChanged(oldView, position, currentView);
			// This triggers -onLayout again.
			requestLayout();
		}
	}

	/**
	 * Layout the pages based on the specified position and offset. The offset is stored so that a later layout
	 * with the same offset can be skipped.
	 *
	 * @param position The index of the current page.
	 * @param positionOffset The scroll offset of the pager, used to move the current page horizontally.
	 * @param force A force flag that positions even if the offset has not changed.
	 */
	protected void layoutPages(int position, float positionOffset, boolean force) {
		int widthLeft = 0;
		int widthCenter = 0;
		int widthRight = 0;
		int parentWidth;
		int leftPageRight;
		int leftPageLeft;
		int centerPageLeft;
		int rightPageLeft;
		int boundRight;
		int boundCenter;
		int paddingLeft;
		int paddingRight;

		// A new position first selects the pages for it; the layout then continues with them.
		if (position != currentPosition) {
			selectPage(position);
		} else if (!force && (positionOffset == lastOffset)) {
			return;
		}
		positioning = true;
		// Determine the measured page widths.
		if (previousView == null) {
			widthLeft = 0;
		} else {
			widthLeft = previousView.getMeasuredWidth();
		}
		if (currentView == null) {
			widthCenter = 0;
		} else {
			widthCenter = currentView.getMeasuredWidth();
		}
		if (nextView == null) {
			widthRight = 0;
		} else {
			widthRight = nextView.getMeasuredWidth();
		}
		parentWidth = getWidth();
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();

		// The center of the current page moves across the width left between the paddings, depending on the offset.
		int centeredSpareRight = (parentWidth - (paddingRight + widthCenter / 2) - (paddingLeft + widthCenter / 2));
		// Shifts the offset by half and wraps it into (0, 1], e.g. offset 0 gives 0.5 (centered)
		// and 0.7 gives 0.2.
		float fixedOffset = (positionOffset + CENTER_ALIGNMENT_RATIO) > 1 ? (positionOffset + CENTER_ALIGNMENT_RATIO) - 1
				: (positionOffset + CENTER_ALIGNMENT_RATIO);
		// With width 1000, no padding, page 600: spare 400, offset 0 gives fixed 0.5, left = 1000
		// - 300 - 200 - 300 = 200.
		centerPageLeft = (parentWidth - (paddingRight + widthCenter / 2) - (int) (centeredSpareRight * (fixedOffset))) - widthCenter / 2;
		boundCenter = centerPageLeft + widthCenter;

		// Calculate heights for each object.
		int heightLeft;
		int heightCenter;
		int heightRight;
		if (previousView == null) {
			heightLeft = 0;
		} else {
			heightLeft = previousView.getMeasuredHeight();
		}
		if (currentView == null) {
			heightCenter = 0;
		} else {
			heightCenter = currentView.getMeasuredHeight();
		}
		if (nextView == null) {
			heightRight = 0;
		} else {
			heightRight = nextView.getMeasuredHeight();
		}
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		// Vertical alignment: center, bottom, or top for any other gravity.
		int boundLeftTop;
		int boundCenterTop;
		int boundRightTop;
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL: {
				int adjustedHeight = getHeight() - paddingTop - paddingBottom;

				boundLeftTop = paddingTop + (adjustedHeight - heightLeft) / 2;
				boundCenterTop = paddingTop + (adjustedHeight - heightCenter) / 2;
				boundRightTop = paddingTop + (adjustedHeight - heightRight) / 2;
				break;
			}
			case Gravity.BOTTOM: {
				int bottom = getHeight() - paddingBottom;

				boundLeftTop = bottom - heightLeft;
				boundCenterTop = bottom - heightCenter;
				boundRightTop = bottom - heightRight;
				break;
			}
			default:
				boundLeftTop = paddingTop;
				boundCenterTop = paddingTop;
				boundRightTop = paddingTop;
				break;
		}
		// Place the center view in our coordinate system based on the calculations above.
		if (currentView != null) {
			currentView.layout(centerPageLeft, boundCenterTop, boundCenter, boundCenterTop + currentView.getMeasuredHeight());
		}
		// The left view is placed entirely on the left edge or extending under the center view (off screen.)
		if (previousView != null) {
			// The smaller of the two keeps the page at least pageSpacing left of the center page,
			// pushing it off screen if needed.
			leftPageLeft = Math.min(paddingLeft, (centerPageLeft - pageSpacing) - widthLeft);
			leftPageRight = leftPageLeft + widthLeft;

			previousView.layout(leftPageLeft, boundLeftTop, leftPageRight, boundLeftTop + previousView.getMeasuredHeight());
		}
		// And the right view is placed from the right edge or from the center view. Again, it might be off screen.
		if (nextView != null) {
			// The larger of the two keeps the page at least pageSpacing right of the center page.
			rightPageLeft = Math.max(parentWidth - paddingRight - widthRight, boundCenter + pageSpacing);
			boundRight = rightPageLeft + widthRight;
			nextView.layout(rightPageLeft, boundRightTop, boundRight, boundRightTop + nextView.getMeasuredHeight());
		}

		lastOffset = positionOffset;
		positioning = false;
	}

	/**
	 * Attach the carousel to the viewpager. This replaces the pager's page change listener.
	 *
	 * @param viewPager The ViewPager to be associated with the Carousel.
	 * @param adapter The adapter that provides the page views for this View.
	 */
	public final void setup(ViewPager viewPager, CarouselAdapter adapter) {
		// Both arguments are required; either being null throws.
		if (adapter != null && viewPager != null) {
			viewPager.setOnPageChangeListener(pageListener);
			pager = viewPager;
			this.adapter = adapter;
			// Reset so the following selectPage sees a new position and lays out regardless of the
			// old offset.
			currentPosition = -1;
			lastOffset = -1;
			// Select the pages now that we've got everything needed to do it.
			selectPage(viewPager.getCurrentItem());
			requestLayout();
		} else {
			throw new IllegalStateException("ViewPager should have an adapter.");
		}
	}

	/**
	 * @return The minimum height of the view.
	 */
	int getMinHeight() {
		return getSuggestedMinimumHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (pager != null) {
			// A negative lastOffset means no scroll has been reported yet, so the page is laid out
			// as if at offset 0.
			float offset = (lastOffset >= 0f) ? lastOffset : 0f;

			layoutPages(currentPosition, offset, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only an exact width is supported; any other width mode throws.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthExact = MeasureSpec.getSize(widthMeasureSpec);
		int heightExact = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY) {
			int vertical = getPaddingTop() + getPaddingBottom();

			int scaledWidth = (int) (widthExact * PRIMARY_PAGE_WIDTH);
			int childWidthSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.AT_MOST);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(heightExact - vertical, MeasureSpec.AT_MOST);
			// The current, left and right views are measured first.
			if (previousView != null) {
				previousView.measure(childWidthSpec, childHeightSpec);
			}
			if (currentView != null) {
				currentView.measure(childWidthSpec, childHeightSpec);
			}
			if (nextView != null) {
				nextView.measure(childWidthSpec, childHeightSpec);
			}
			// All other pages are measured too, so the height fits the tallest page.
			int height = 0;
			// Every adapter page is measured so the carousel's height does not jump when a taller
			// page scrolls in.
			for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
				boolean measureView = true;
				View view = adapter.getPageView(position);

				if (view != null) {
					if (view == previousView || view == currentView || view == nextView) {
						// Already measured above.
						measureView = false;
					}
					if (measureView) {
						view.measure(childWidthSpec, childHeightSpec);
					}
					if (height < view.getMeasuredHeight()) {
						height = view.getMeasuredHeight();
					}
				}
			}
			if (heightMode == MeasureSpec.EXACTLY) {
				setMeasuredDimension(widthExact, heightExact);
			} else {
				// Without an exact height, the tallest page plus vertical padding is used, never
				// below the minimum height.
				setMeasuredDimension(widthExact, Math.max(getMinHeight(), height + vertical));
			}
		} else {
			throw new IllegalStateException("Must measure with an exact width");
		}
	}

	@Override
	public void requestLayout() {
		if (!updating) {
			super.requestLayout();
		}
	}

	/**
	 * Update the vertical alignment of the visible views. CENTER_VERTICAL and BOTTOM are handled; any other
	 * vertical gravity aligns the views to the top.
	 *
	 * @param gravity Values from android.view.Gravity.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
		requestLayout();
	}

	/**
	 * Set the listener used to receive selection changed events. Only one listener can be set.
	 *
	 * @param listener The CarouselListener that receives events from this view.
	 */
	public void setListener(CarouselListener listener) {
		this.listener = listener;
	}
}

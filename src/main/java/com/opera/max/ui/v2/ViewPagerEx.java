/*
 * ViewPager whose swiping can be turned off with setSwipeEnabled.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends ViewPager {

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPagerEx(Context context) {
		super(context);
	}

    private boolean swipeEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off, or the base class throws, the event is not intercepted, so children
        // still receive touches.
        if (swipeEnabled) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same rule for the pager's own touches: disabled or throwing returns false, leaving the
        // page where it is.
        if (swipeEnabled) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }
}

/*
 * Wraps ViewPager's touch handling so an IllegalArgumentException thrown inside it is caught and
 * the event is reported as not handled. The package-visible interceptDisabled flag can turn
 * interception off.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SafeViewPager extends ViewPager {
    boolean interceptDisabled;

    public SafeViewPager(Context context) {
        super(context);
    }

    public SafeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // While interceptDisabled is true, touches are never intercepted from the children.
            return interceptDisabled ? false : super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}

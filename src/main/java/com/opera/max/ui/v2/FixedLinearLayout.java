/*
 * Makes a LinearLayout with MATCH_PARENT on either axis fill the size its parent offers under
 * AT_MOST, rather than shrinking to its content.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A LinearLayout that copes (horizontally and vertically) correctly
 * with a measure spec mode of AT_MOST combined with a layout params
 * value of MATCH_PARENT.
 */
public class FixedLinearLayout extends LinearLayout {

    public FixedLinearLayout(Context context) {
        super(context);
    }

    public FixedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int boundedWidthSpec;
        // Only MATCH_PARENT with AT_MOST is rewritten, and the size is kept while the mode becomes
        // EXACTLY. For example, AT_MOST 480 becomes EXACTLY 480, so the children are laid out
        // against the full 480.
        if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT
                && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            boundedWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.EXACTLY);
        } else {
            boundedWidthSpec = widthMeasureSpec;
        }

        int boundedHeightSpec;
        // Same rewrite on the vertical axis, decided independently of the width.
        if (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            boundedHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                    MeasureSpec.EXACTLY);
        } else {
            boundedHeightSpec = heightMeasureSpec;
        }

        super.onMeasure(boundedWidthSpec, boundedHeightSpec);
    }
}

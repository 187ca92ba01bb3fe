package com.opera.max.ui.v2;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stack of card faces of which only the displayed one is visible. Subclasses turn to another face
 * by running outAnimator on the current face and then inAnimator on the next one.
 */
public class FlipCardLayout extends FrameLayout {
    /**
     * This starts at 0, so the first face added is the one shown.
     */
    protected int displayedIndex;
    protected Animator inAnimator;
    protected Animator outAnimator;
    protected Animator runningAnimator;

    public FlipCardLayout(Context context) {
        super(context);
    }

    public FlipCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInAnimation(Animator animator) {
        inAnimator = animator;
    }

    public void setOutAnimation(Animator animator) {
        outAnimator = animator;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // A face added behind the displayed one stays hidden until it is flipped to.
        child.setVisibility(indexOfChild(child) == displayedIndex ? VISIBLE : GONE);
    }
}

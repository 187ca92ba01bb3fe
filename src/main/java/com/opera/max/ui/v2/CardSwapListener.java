package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Swaps two card faces when the out-animation of the current one ends: the current face is hidden
 * and the next one shown, ready for its in-animation.
 */
public final class CardSwapListener extends AnimatorListenerAdapter {
    private final View next;
    private final View current;

    public CardSwapListener(View next, View current) {
        this.next = next;
        this.current = current;
    }

    /**
     * Animator.cancel also ends the animation, so the swap happens on cancel too.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // Note that the constructor takes next first, then current.
        current.setVisibility(View.GONE);
        next.setVisibility(View.VISIBLE);
    }
}

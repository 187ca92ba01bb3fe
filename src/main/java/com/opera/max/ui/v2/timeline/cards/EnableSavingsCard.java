/*
 * A flip card holding two faces, a savings promo view added first and an enable view added second,
 * animated with flip animators loaded from resources. setListeners gives the photo-savings
 * listener to both faces and the SMS listener only to the promo face. flipToNext swaps faces using
 * the inherited animators and displayedIndex. It runs at most once per card instance, and only
 * after the enable view reports savings as enabled.
 */
package com.opera.max.ui.v2.timeline.cards;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.CardSwapListener;
import com.opera.max.ui.v2.FlipCardLayout;

public class EnableSavingsCard extends FlipCardLayout {
    private SavingsPromoView savingsView;
    private EnableCardView enableView;
    /**
     * Latch set on the first flip attempt that passes the enabled check; once true, flipToNext
     * returns true without animating again.
     */
    private boolean flipped = false;

    public EnableSavingsCard(Context context) {
        super(context);
        setupCards(context);
    }

    public EnableSavingsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupCards(context);
    }

    private void setupCards(Context context) {
        savingsView = new SavingsPromoView(context);
        enableView = new EnableCardView(context);
        addView(savingsView);
        addView(enableView);
        setInAnimation(AnimatorInflater.loadAnimator(context, R.animator.v2_flip_in));
        setOutAnimation(AnimatorInflater.loadAnimator(context, R.animator.v2_flip_out));
    }

    public final void setListeners(OnClickListener photoSavingsListener, OnClickListener smsListener) {
        savingsView.setListeners(photoSavingsListener, smsListener);
        enableView.setListener(photoSavingsListener);
    }

    public final void refresh() {
        enableView.update(getContext());
    }

    public final void resetEnableView() {
        enableView.reset();
    }

    public final boolean flipToNext() {
        // Returns false while savings are not enabled, so callers can tell that no flip happened.
        // In every other case it returns true, even when the flip already ran earlier.
        if (!enableView.isSavingsEnabled()) {
            return false;
        }
        if (!flipped) {
            flipped = true;
            // With fewer than two children the card still latches flipped and reports success, but
            // nothing moves.
            if (getChildCount() < 2) {
                return true;
            }
            // Example: with 2 children and displayedIndex 0, the next index is (0 + 1) % 2 = 1.
            int nextDisplayedChildIndex = (displayedIndex + 1) % getChildCount();
            View currentView = getChildAt(displayedIndex);
            View nextView = getChildAt(nextDisplayedChildIndex);

            // An unfinished earlier animation is ended first, so its final state lands before the
            // animators get new targets.
            if (runningAnimator != null) {
                runningAnimator.end();
            }

            if (inAnimator != null) {
                inAnimator.setTarget(nextView);
            }

            if (outAnimator != null) {
                outAnimator.setTarget(currentView);
                // Old listeners are cleared so that repeated flips do not stack swap listeners on
                // the shared out animator.
                outAnimator.removeAllListeners();
                outAnimator.addListener(new CardSwapListener(nextView, currentView));
            } else {
                currentView.setVisibility(GONE);
                nextView.setVisibility(VISIBLE);
            }

            if (outAnimator != null && inAnimator != null) {
                AnimatorSet animatorSet = new AnimatorSet();
                // The out animation plays fully before the in animation, so both faces are never
                // turning at once.
                animatorSet.playSequentially(outAnimator, inAnimator);
                runningAnimator = animatorSet;
                runningAnimator.start();
            } else {
                runningAnimator = outAnimator != null ? outAnimator : inAnimator;
                if (runningAnimator != null) {
                    runningAnimator.start();
                }
            }

            // displayedIndex moves to the new face right away, before the animation finishes.
            displayedIndex = nextDisplayedChildIndex;
        }
        return true;
    }
}

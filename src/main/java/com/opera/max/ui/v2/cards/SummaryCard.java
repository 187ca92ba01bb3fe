/*
 * Card that holds several summary pages in a ViewAnimator and lets the user step through them with
 * taps and horizontal flings, while a circle tab indicator tracks the current page. setup inflates
 * one page per layout id, sizes the indicator and binds every page to the controller; each page
 * must implement SummaryCardView. A gesture detector is built only when there is more than one
 * page. onTouchEvent feeds that detector and asks the parent not to intercept touches unless a
 * vertical scroll was seen. The current index lives in a CardPosition that restoreState can swap
 * for a saved one.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.opera.max.R;
import com.opera.max.ui.v2.CirclePageTabIndicator;
import com.opera.max.util.DisplayMode;

public class SummaryCard extends RelativeLayout {


    /**
     * A percent of 1 or less counts as a single item; the time and top-savings pages use this to
     * switch to their low-savings layouts.
     */
    public static boolean isSingleItem(int percent) {
        return percent <= 1;
    }

    private GestureDetectorCompat gestureDetector;
    /**
     * Its index follows the displayed page after every step, and restoreState can replace the
     * object itself.
     */
    CardPosition state = new CardPosition();
    CirclePageTabIndicator tabIndicator;
    ViewAnimator viewAnimator;
    /**
     * Set once the gesture listener sees a vertical scroll, which blocks page flings until the
     * touch ends with UP or CANCEL.
     */
    boolean flinging;
    Animation slideInNextAnimation;
    Animation slideOutNextAnimation;
    Animation slideInPrevAnimation;
    Animation slideOutPrevAnimation;
    SavingsFormatListener listener;
    String headerText;
    String footerText;

    public SummaryCard(Context context) {
        super(context);
    }

    public SummaryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Steps to the next or previous page with the matching slide animations. ViewAnimator wraps
     * around at both ends, so with 3 pages, next from index 2 shows index 0.
     */
    static void showAdjacentView(SummaryCard card, boolean next) {
        int count = card.viewAnimator.getChildCount();
        assert (count > 1);

        if (count > 1) {
            // Kept before the switch so the old page's display mode can be compared afterwards.
            int lastIndex = card.viewAnimator.getDisplayedChild();

            if (next) {
                card.viewAnimator.setInAnimation(card.slideInNextAnimation);
                card.viewAnimator.setOutAnimation(card.slideOutNextAnimation);

                card.viewAnimator.showNext();
            } else {
                card.viewAnimator.setInAnimation(card.slideInPrevAnimation);
                card.viewAnimator.setOutAnimation(card.slideOutPrevAnimation);

                card.viewAnimator.showPrevious();
            }

            card.state.index = card.viewAnimator.getDisplayedChild();
            card.tabIndicator.setCurrentPage(card.viewAnimator.getDisplayedChild(), 0);

            // The listener hears only about a change of display mode, for example from the bytes
            // page to a percents page, and not about every page flip.
            if (card.listener != null) {
                DisplayMode oldMode = ((SummaryCardView) card.viewAnimator.getChildAt(lastIndex))
                        .getSavingsDiplayFormat();
                DisplayMode newMode = ((SummaryCardView) card.viewAnimator
                        .getChildAt(card.viewAnimator.getDisplayedChild()))
                        .getSavingsDiplayFormat();
                if (oldMode != newMode) {
                    card.listener.onSavingsFormatChanged(newMode);
                }
            }
        }
    }

    private boolean parentInterceptDisallowed;

    /**
     * Caches the last request so requestDisallowInterceptTouchEvent reaches the parent only when
     * the value changes.
     */
    private void requestParentDisallowIntercept(boolean disallow) {
        if (disallow != parentInterceptDisallowed) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
            parentInterceptDisallowed = disallow;
        }
    }

    /**
     * Always returns true; the gesture listener calls it once a scroll is judged vertical.
     */
    static boolean markFlinging(SummaryCard card) {
        card.flinging = true;
        return true;
    }

    static void releaseParentIntercept(SummaryCard card) {
        card.requestParentDisallowIntercept(false);
    }

    /**
     * With null, the card keeps its current index but in a fresh CardPosition, so it stops writing
     * to any object a caller held before. With a saved state, an out-of-range index is reset to 0,
     * and the object is adopted and written back to. The page is then switched without animation.
     */
    public final void restoreState(CardPosition savedState) {
        if (savedState == null) {
            CardPosition newState = new CardPosition();
            newState.index = state.index;
            state = newState;
        } else {
            if (savedState.index < 0
                    || savedState.index >= viewAnimator.getChildCount()) {
                savedState.index = 0;
            }
            this.state = savedState;
            if (viewAnimator.getDisplayedChild() != savedState.index) {

                // Clearing the animations makes the restore jump straight to the page instead of
                // sliding.
                viewAnimator.setInAnimation(null);
                viewAnimator.setOutAnimation(null);

                viewAnimator.setDisplayedChild(savedState.index);
                // Read back so the stored index matches what the animator actually shows.
                savedState.index = viewAnimator.getDisplayedChild();

                tabIndicator.setCurrentPage(viewAnimator.getDisplayedChild(), 0);
            }
        }
    }

    /**
     * Every child must implement SummaryCardView, or the cast throws.
     */
    public final void bindData(SummaryCardController controller) {
        int childCount = viewAnimator.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                SummaryCardView summaryView = (SummaryCardView) viewAnimator.getChildAt(i);
                summaryView.bindData(controller);
            }
        }
    }

    /**
     * Rebuilds the pages from scratch. Old children are removed, the index is re-read, and the
     * indicator and click handling are cleared. Then one page is inflated per id and all pages are
     * bound. Must run after onFinishInflate, since it uses viewAnimator and tabIndicator.
     */
    public final void setup(int[] layoutIds, SummaryCardController controller,
            String headerText, String footerText) {
        assert (layoutIds != null && layoutIds.length > 0);

        this.headerText = headerText;
        this.footerText = footerText;

        // With a single page there is nothing to swipe, so the detector stays null and
        // onTouchEvent falls back to the default handling.
        if (layoutIds.length > 1) {
            gestureDetector = new GestureDetectorCompat(getContext(), new SummaryCardGestureListener(this));
        }

        viewAnimator.removeAllViews();
        state.index = viewAnimator.getDisplayedChild();
        tabIndicator.setTabCount(0);
        setOnClickListener(null);
        setClickable(false);

        if (layoutIds != null && layoutIds.length > 0) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;

            for (int i = 0; i < layoutIds.length; i++) {
                // Inflated with this card as the parent for layout params but not attached. The
                // ViewAnimator becomes the real parent, with full width and wrap-content height,
                // centred vertically.
                View view = inflater.inflate(layoutIds[i], this, false);
                viewAnimator.addView(view, params);
            }

            tabIndicator.setTabCount(layoutIds.length);

            bindData(controller);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewAnimator = (ViewAnimator) findViewById(R.id.v2_card_summary_views);
        tabIndicator = (CirclePageTabIndicator) findViewById(R.id.v2_card_summary_views_indicator);

        slideInNextAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_in_right_to_left);
        slideOutNextAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_out_right_to_left);
        slideInPrevAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_in_left_to_right);
        slideOutPrevAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_out_left_to_right);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    requestParentDisallowIntercept(!flinging);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    flinging = false;
                    requestParentDisallowIntercept(false);
                    break;
            }

            if (gestureDetector.onTouchEvent(ev)) {
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setListener(SavingsFormatListener listener) {
        this.listener = listener;
    }
}

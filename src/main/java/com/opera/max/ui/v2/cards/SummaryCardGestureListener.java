/*
 * Turns gestures on a SummaryCard into page changes. A single tap moves to the next page with a
 * click sound, and a mostly horizontal fling moves forward or back. A clearly vertical scroll
 * marks the card as flinging and hands the touch stream back to the parent, so later flings in
 * that gesture change no page. Taps and swipes are logged with the card text and current index
 * before the page changes. onDown returns true so the detector keeps following the gesture after
 * the first event.
 */
package com.opera.max.ui.v2.cards;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.opera.max.util.UsageEventLogger;

final class SummaryCardGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final int touchSlop;
    final SummaryCard card;

    public SummaryCardGestureListener(SummaryCard card2) {
        this.card = card2;
        ViewConfiguration configuration = ViewConfiguration.get(card2.getContext());
        this.touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        this.card.playSoundEffect(0);

        UsageEventLogger.logCardEvent(this.card.headerText, this.card.viewAnimator.getDisplayedChild());

        SummaryCard.showAdjacentView(this.card, true);
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent event1, MotionEvent event2,
            float distanceX, float distanceY) {
        float deltaY = event2.getY() - event1.getY();
        float deltaX = event2.getX() - event1.getX();

        // Vertical means the drag has moved at least the touch slop in Y, this step is more
        // vertical than horizontal, and the total X movement is under the slop. For example, with
        // a slop of 8, a drag of dx 3 and dy 20 qualifies.
        if (Math.abs(deltaY) >= this.touchSlop
                && Math.abs(distanceY) > Math.abs(distanceX)
                && Math.abs(deltaX) < this.touchSlop) {

            SummaryCard.markFlinging(this.card);
            SummaryCard.releaseParentIntercept(this.card);
        }
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent event1, MotionEvent event2,
            float velocityX, float velocityY) {
        // A negative X velocity, with the finger moving left, shows the next page; a positive one
        // shows the previous page.
        if (!this.card.flinging && Math.abs(velocityX) > Math.abs(velocityY)) {
            UsageEventLogger.logCardSwipe(this.card.footerText, this.card.viewAnimator.getDisplayedChild(),
                    velocityX < 0.0F);

            SummaryCard.showAdjacentView(this.card, velocityX < 0.0F);
        }
        return true;
    }
}

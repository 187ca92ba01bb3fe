/*
 * Draws a tab strip over a pager that CarouselView supplies. It puts a colored bar under the
 * current page's view, can add a full-width underline, and turns touches on the strip into page
 * changes. Taps left or right of the current view step one page back or forward. Horizontal drags
 * past the touch slop go to the pager as a fake drag, and a fast fling that ends on the starting
 * page steps one page in the fling direction. layoutPages fades the bar with the swipe offset and
 * onDraw paints it.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.opera.max.R;

public class PagerViewTabStrip extends CarouselView {
    /**
     * The order here sets the TypedArray indices the constructor reads: 0 is color, 1 is height, 2
     * is bottom offset.
     */
    private static final int[] INDICATOR_ATTRS = {
            R.attr.indicatorColor,
            R.attr.indicatorHeight,
            R.attr.indicatorBottomOffset
    };

    /**
     * Opaque white fallback, used only when neither the theme's activated highlight nor the
     * indicatorColor attribute gives a color.
     */
    private int indicatorColor = 0xFFFFFFFF;
    private int indicatorHeight;
    private int indicatorBottomOffset;

    private final Paint indicatorPaint = new Paint();
    private final Rect dirtyRect = new Rect();
    private int indicatorAlpha = 0xFF;
    /**
     * fullUnderlineSet records an explicit setDrawFullUnderline call; once it is true, the
     * background setters stop changing fullUnderline.
     */
    private boolean fullUnderline = false;
    private boolean fullUnderlineSet = false;

    private int underlineHeight;
    private int minStripHeight;

    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    /**
     * initialItem is the pager item when the drag began, so a fling can tell whether the pager
     * already moved. lastMotionX feeds per-event deltas to fakeDragBy, and the distance from
     * initialMotionX is checked against touchSlop.
     */
    private int initialItem;
    private boolean isDragging;
    private float lastMotionX;
    private float initialMotionX;

    private VelocityTracker velocityTracker;

    public PagerViewTabStrip(Context context) {
        this(context, null);
    }

    public PagerViewTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The theme's highlight color is read first; the view's own indicatorColor attribute below
        // can override it.
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorActivatedHighlight});

        try {
            indicatorColor = ta.getColor(0, indicatorColor);
        } finally {
            ta.recycle();
        }

        float density = context.getResources().getDisplayMetrics().density;

        // Dip to pixels, rounded to the nearest whole pixel: at density 1.5, 3 * 1.5 + 0.5 = 5.0
        // gives 5 px.
        indicatorHeight = (int) (3.0f * density + 0.5f);

        underlineHeight = (int) (1.0f * density + 0.5f);

        minStripHeight = (int) (32 * density + 0.5f);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        TypedArray a = context.obtainStyledAttributes(attrs, INDICATOR_ATTRS);

        try {
            indicatorColor = a.getColor(0, indicatorColor);
            indicatorHeight = a.getDimensionPixelSize(1, indicatorHeight);
            indicatorBottomOffset = a.getDimensionPixelSize(2, indicatorBottomOffset);
        } finally {
            a.recycle();
        }

        indicatorPaint.setColor(indicatorColor);

        // Re-applies the current padding so the setPadding override raises the bottom padding to
        // fit the indicator height and offset just read.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setWillNotDraw(false);

        // With no background, the strip draws the full underline by default.
        if (getBackground() == null) {
            fullUnderline = true;
        }
    }

    /**
     * Steps the pager one item and does nothing at the first or last item. It clicks only when a
     * step happened and playSound is set, so taps are heard and flings are silent.
     */
    private void movePage(boolean moveForward, boolean playSound) {
        boolean candidateFound = false;

        if (moveForward) {
            if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                candidateFound = true;
            }
        } else {
            if (pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                candidateFound = true;
            }
        }

        if (candidateFound && playSound) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
    }

    /**
     * Always releases the velocity tracker; the pager's endFakeDrag() is called only if a drag
     * really started, so each beginFakeDrag() that began one is matched once.
     */
    private void endDrag() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        if (isDragging) {
            pager.endFakeDrag();
            isDragging = false;
        }
    }

    /**
     * Ends any drag still running before starting a new one. isDragging takes whatever the pager's
     * beginFakeDrag() returns, so a drag may fail to start.
     */
    private void startDrag() {
        if (isDragging) {
            pager.endFakeDrag();
        }
        initialItem = pager.getCurrentItem();
        isDragging = pager.beginFakeDrag();
    }

    /**
     * The left tap boundary is the midpoint of the gap between the previous view and the current
     * one: a previous right edge of 100 and a current left edge of 140 give 120. Without a
     * previous view the left edge counts as 0; without a current view the result is that left
     * edge.
     */
    private int getSwitchLeftBoundary() {
        final int leftEdge;
        final int rightBound;

        leftEdge = previousView == null ? 0 : previousView.getRight();
        rightBound = currentView == null ? leftEdge : currentView.getLeft();

        return (leftEdge + rightBound) / 2;
    }

    /**
     * Mirrors the left boundary: the midpoint between the current view's right edge and the next
     * view's left edge, or the current right edge itself when there is no next view.
     */
    private int getSwitchRightBoundary() {
        final int rightEdge;
        final int leftBound;

        rightEdge = currentView == null ? 0 : currentView.getRight();
        leftBound = nextView == null ? rightEdge : nextView.getLeft();

        return (rightEdge + leftBound) / 2;
    }

    /**
     * Requests layout, selects the pager's current item again through the base class, and redraws.
     */
    public final void refresh() {
        requestLayout();
        selectPage(pager.getCurrentItem());
        invalidate();
    }

    @Override
    protected final void layoutPages(int position, float intraOffset, boolean force) {
        Rect dr = dirtyRect;

        final int height = getHeight();
        final int top = height - indicatorHeight;

        // Dirty region spans the indicator both before and after the pages are laid out.
        dr.set(
                currentView == null ? 0 : currentView.getLeft(),
                top,
                currentView == null ? 0 : currentView.getRight(),
                height);

        super.layoutPages(position, intraOffset, force);

        // Bar alpha follows the distance from mid-swipe: intraOffset 0 gives 255, 0.25 gives 127
        // and 0.5 gives 0. The bar fades out halfway between pages and back in as the next page
        // settles.
        final float rawAlpha = Math.abs(intraOffset - 0.5f);
        indicatorAlpha = (int) (rawAlpha * 2 * 0xFF);

        dr.union(
                currentView == null ? 0 : currentView.getLeft(),
                top,
                currentView == null ? 0 : currentView.getRight(),
                height);

        // Only the union of the old and new bar positions is redrawn.
        invalidate(dr);
    }

    public boolean getDrawFullUnderline() {
        return fullUnderline;
    }

    @Override
    int getMinHeight() {
        // Keeps the strip at least 32 dp tall, whatever the base class asks for.
        return Math.max(super.getMinHeight(), minStripHeight);
    }

    public int getTabIndicatorColor() {
        return indicatorColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no current view, neither the bar nor the underline is drawn.
        if (currentView == null) {
            return;
        }

        final int height = getHeight();
        final int bottom = height - indicatorBottomOffset;
        final int left;
        final int right;
        final int top;

        left = currentView.getLeft();
        right = currentView.getRight();
        top = bottom - indicatorHeight;

        // Combines the swipe fade with the color's own alpha: 255 and 255 give 65025 >> 8 = 254.
        final int alpha = (indicatorAlpha * Color.alpha(indicatorColor)) >> 8;

        // The paint's color is rewritten on every draw, because the underline below sets it to
        // fully opaque.
        indicatorPaint.setColor((alpha << 24) | (indicatorColor & 0x00ffffff));
        canvas.drawRect(left, top, right, bottom, indicatorPaint);

        if (fullUnderline) {
            indicatorPaint.setColor(0xff000000 | (indicatorColor & 0x00ffffff));
            // The underline spans the whole width in the bottom underlineHeight pixels, regardless
            // of indicatorBottomOffset.
            canvas.drawRect(0, height - underlineHeight, getWidth(), height, indicatorPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // Up or cancel ends any drag and passes the event on unintercepted.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endDrag();
            return false;
        }

        // Once a drag is running, every further event goes to onTouchEvent.
        if (isDragging) {
            return true;
        }

        final float x = ev.getX();

        boolean initialMotion = false;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            lastMotionX = x;
            initialMotionX = x;

            // A down outside the band between the two boundaries is claimed at once so
            // onTouchEvent can turn the tap into a page step. A down between them is left to the
            // children.
            if (x < getSwitchLeftBoundary() || x > getSwitchRightBoundary()) {
                initialMotion = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Moving further than touchSlop from the down point starts a fake drag; the event is
            // intercepted only if beginFakeDrag succeeded.
            if (Math.abs(x - initialMotionX) > touchSlop) {
                initialMotion = false;
                startDrag();
            }
            break;
        }

        return initialMotion || isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // The tracker is created on demand and released by endDrag.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final float x = ev.getX();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            lastMotionX = x;
            initialMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // When no child took the down, later events arrive here without passing
            // onInterceptTouchEvent, so the slop check is repeated.
            if (!isDragging && Math.abs(x - initialMotionX) > touchSlop) {
                startDrag();
            }

            if (isDragging) {
                // Passes only the movement since the previous event; for example, x going from 150
                // to 140 drags the pager by -10.
                pager.fakeDragBy(x - lastMotionX);
            }

            lastMotionX = x;
            break;
        case MotionEvent.ACTION_UP:
            if (isDragging) {
                // Velocity in pixels per second, capped at the system's maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final float initialVelocity = velocityTracker.getXVelocity();
                // A fling faster than the minimum ends the drag first. If the pager is still on
                // the item where the drag began, a negative (leftward) velocity steps forward and
                // a positive one steps back, without sound.
                if (Math.abs(initialVelocity) > minFlingVelocity) {
                    endDrag();
                    if (initialItem == pager.getCurrentItem()) {
                        movePage(initialVelocity < 0, false);
                    }
                }

                // Ends the drag after a slow release; after a fling there is nothing left to
                // release.
                endDrag();
            } else {
                // A release without a drag counts as a tap. Left of the left boundary goes back,
                // right of the right boundary goes forward, and between them nothing happens.
                if (x < getSwitchLeftBoundary()) {
                    movePage(false, true);
                } else if (x > getSwitchRightBoundary()) {
                    movePage(true, true);
                }
            }

            break;
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }

        return true;
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);

        // Background changes decide the underline only until setDrawFullUnderline has been called.
        if (!fullUnderlineSet) {
            fullUnderline = background == null;
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);

        if (!fullUnderlineSet) {
            // A fully transparent color counts as no background: 0x00FF0000 turns the underline
            // on, 0x80FF0000 turns it off.
            fullUnderline = (color & 0xFF000000) == 0;
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);

        if (!fullUnderlineSet) {
            fullUnderline = resId == 0;
        }
    }

    /**
     * Set whether this tab strip should draw a full-width underline in the
     * current tab indicator color.
     * @param drawFull true to draw a full-width underline.
     */
    public void setDrawFullUnderline(boolean drawFull) {
        fullUnderline = drawFull;
        fullUnderlineSet = true;
        invalidate();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        final int minBottom;

        // Bottom padding never drops below the room the bar needs: a 6 px height and a 2 px offset
        // force at least 8 px.
        minBottom = indicatorHeight + indicatorBottomOffset;

        if (bottom < minBottom) {
            bottom = minBottom;
        }
        super.setPadding(left, top, right, bottom);
    }

    /**
     * Set the color of the tab indicator bar.
     */
    public void setTabIndicatorColor(final int color) {
        indicatorColor = color;
        // The paint takes the new color at once, though onDraw recomputes its alpha on every draw.
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    /**
     * Set the color of the tab indicator bar from a color resource.
     */
    public void setTabIndicatorColorResource(final int resId) {
        setTabIndicatorColor(getContext().getResources().getColor(resId));
    }
}

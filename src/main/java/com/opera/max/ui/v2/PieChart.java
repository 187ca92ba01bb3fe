/*
 * Draws a ring chart that splits 360 degrees among the slices by their share of the total value.
 * Each share is stroked as an arc starting at twelve o'clock and running clockwise, with thin
 * wedge outlines in the card background color between slices. setSlices replaces the slices and
 * main color, and setSliceValue changes one value. onSizeChanged fits the largest centered square
 * into the padded area for onDraw to use. When every value is zero, onDraw draws a full ring in
 * the main color instead.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends View {
    private int strokeWidth;
    private int wireWidth;
    private int backgroundColor;
    private int pressedColor;
    private boolean pressed;

    /**
     * A raw list of PieSlice objects, cast back on each read.
     */
    private final List slices = new ArrayList();
    private final Paint fillPaint = new Paint();
    private final Paint wirePaint = new Paint();
    private final RectF strokeBounds = new RectF();
    private final RectF bounds = new RectF();

    public PieChart(Context context) {
        super(context);
        init(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();

        strokeWidth = res.getDimensionPixelSize(R.dimen.v2_width_summary_view_pie_stroke);
        wireWidth = res.getDimensionPixelSize(R.dimen.v2_width_summary_view_pie_wire);
        backgroundColor = res.getColor(R.color.v2_card_background_color);
        pressedColor = res.getColor(R.color.v2_card_pressed_background_color);

        setupPaint(fillPaint);

        wirePaint.setStyle(Paint.Style.STROKE);
        wirePaint.setAntiAlias(true);
        wirePaint.setColor(backgroundColor);
        wirePaint.setStrokeWidth(wireWidth);
    }

    final void setupPaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    /**
     * Out-of-range indexes are ignored and negative values become 0, with asserts flagging both
     * when enabled. The view is redrawn only if the value actually changed.
     */
    public final void setSliceValue(int index, float val) {
        boolean invalidate = false;

        assert (index >= 0 && index < slices.size());
        if (index < 0 || index >= slices.size())
            return;

        assert (val >= 0);
        if (val < 0)
            val = 0;

        PieSlice slice = (PieSlice) slices.get(index);
        if (slice.sweepAngle != val) {
            slice.sweepAngle = val;
            invalidate = true;
        }

        if (invalidate)
            invalidate();
    }

    /**
     * Clears the old slices and blanks the main color before checking the input, so an empty array
     * leaves the chart drawing nothing.
     */
    public final void setSlices(int[] values, int mainColor) {
        slices.clear();
        fillPaint.setColor(0);
        invalidate();

        assert (values.length > 0);
        if (values.length <= 0)
            return;
        fillPaint.setColor(mainColor);

        for (int degrees : values) {
            slices.add(new PieSlice(this, degrees));
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Any drawable state change clears pressed and redraws with the normal wire color.
        if (pressed) {
            pressed = false;
            invalidate();
        }
    }

    public int getSliceCount() {
        return slices.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int wireColor = pressed ? pressedColor : backgroundColor;

        if (wireColor != wirePaint.getColor()) {
            wirePaint.setColor(wireColor);
        }

        if (slices.isEmpty() || strokeBounds.isEmpty()) {
            return;
        }

        // Values act as weights, not degrees: 1 and 3 give a total of 4 and arcs of 90 and 270
        // degrees.
        float totalValue = 0;

        for (Object obj : slices) {
            PieSlice slice = (PieSlice) obj;
            totalValue += slice.sweepAngle;
        }

        if (totalValue > 0) {
            final float sumAngle = 360;
            float currStartAngle = 0;

            for (Object obj : slices) {
                PieSlice slice = (PieSlice) obj;
                float sliceSweepAngle = slice.sweepAngle;
                if (sliceSweepAngle > 0) {
                    float currSweepAngle = sliceSweepAngle * sumAngle / totalValue;
                    // The -90 moves the start from three o'clock to twelve, and slices with value
                    // 0 are skipped without taking any angle. The wire wedge is drawn through the
                    // center, so its radii split neighbouring slices.
                    canvas.drawArc(strokeBounds, currStartAngle - 90, currSweepAngle, false, slice.paint);
                    canvas.drawArc(bounds, currStartAngle - 90, currSweepAngle, true, wirePaint);
                    currStartAngle += currSweepAngle;
                }
            }
        } else {
            // All values are zero: a full ring in the main color, with its outline in the wire
            // color.
            canvas.drawCircle(strokeBounds.centerX(), strokeBounds.centerY(), strokeBounds.width() / 2, fillPaint);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, wirePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth;
        int mHeight;
        boolean isWidthExact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean isHeightExact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

        // With exactly one exact dimension the view becomes square. An exact height of 200 with 10
        // px top and bottom padding gives a 180 px content size; adding 5 px left and right
        // padding gives a width of 190.
        if (isHeightExact && !isWidthExact) {
            mWidth = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            mWidth = Math.max(mWidth, 0);
            mWidth = Math.max(mWidth, getSuggestedMinimumWidth());
            mWidth += getPaddingLeft() + getPaddingRight();
            mHeight = 0;
        } else if (isWidthExact && !isHeightExact) {
            mHeight = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            mHeight = Math.max(mHeight, 0);
            mHeight = Math.max(mHeight, getSuggestedMinimumHeight());
            mHeight += getPaddingTop() + getPaddingBottom();
            mWidth = 0;
        } else {
            // With both or neither dimension exact, the wanted size is 0 and the measure spec
            // decides.
            mWidth = mHeight = 0;
        }

        mWidth = resolveSizeAndState(mWidth, widthMeasureSpec, 0);
        mHeight = resolveSizeAndState(mHeight, heightMeasureSpec, 0);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int width = Math.max(0, w - getPaddingLeft() - getPaddingRight());
        int height = Math.max(0, h - getPaddingTop() - getPaddingBottom());
        int d = Math.min(width, height);

        bounds.left = getPaddingLeft() + (width - d) / 2.0f;
        bounds.top = getPaddingTop() + (height - d) / 2.0f;
        bounds.right = bounds.left + d;
        bounds.bottom = bounds.top + d;

        strokeBounds.set(bounds);
        // The stroke is centered on the arc path, so insetting by half its width keeps it inside
        // bounds. A 300x200 view with no padding gets bounds 50..250 by 0..200, and a 20 px stroke
        // shrinks strokeBounds by 10 on each side.
        strokeBounds.inset(strokeWidth / 2.0f, strokeWidth / 2.0f);
    }
}

/*
 * Draws a circular progress ring: a grey full-circle track with a green arc over it whose length
 * follows the fill ratio. setFillRatio keeps the ratio within 0 to 1 and redraws only on change.
 * onDraw fits the ring into the largest centred square inside the padding.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;

/**
 * Ring meter of the savings pass: the arc from the top, clockwise, covers the fill ratio of a full
 * circle. A ratio above 1 fills the ring.
 */
public class ChargeUp2Meter extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float fillRatio;

    public ChargeUp2Meter(Context context) {
        this(context, null);
    }

    public ChargeUp2Meter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChargeUp2Meter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The stroke is 8 dp in pixels, for example 16 px at density 2, and both paints share it.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(getResources().getColor(R.color.v2_light_grey));
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(stroke);
        fillPaint.setColor(getResources().getColor(R.color.v2_green));
    }

    public void setFillRatio(float ratio) {
        // Clamped, so 1.4 becomes 1 and -0.2 becomes 0; an unchanged value skips invalidate.
        float clamped = Math.max(0f, Math.min(1f, ratio));
        if (clamped != fillRatio) {
            fillRatio = clamped;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = fillPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        // Inset by half the stroke so the stroke's outer edge stays inside the view. For example,
        // a 200x120 view with no padding and a 16 px stroke gives size 120, left 40 and bounds
        // 48,8 to 152,112.
        bounds.set(left + half, top + half, left + size - half, top + size - half);

        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        if (fillRatio > 0) {
            // Starts at -90 degrees, the top, and sweeps clockwise; a ratio of 0.25 sweeps 90
            // degrees to the right side.
            canvas.drawArc(bounds, -90, 360 * fillRatio, false, fillPaint);
        }
    }
}

/*
 * Draws a centred row of page dots, all in a faded color, with a solid dot for the current
 * position. The pager reports position and offset through setCurrentPage, and the solid dot sits
 * that far between two dots. Its color blends the provider's colors for the two pages by the
 * offset, and without a provider every dot is white.
 */
package com.opera.max.ui.v2;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page dots. The current page's dot is drawn solid and slides toward the next page as the
 * pager scrolls; the color comes from the color provider for the page, blended by the offset.
 */
public class CirclePageTabIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator colorBlender = new ArgbEvaluator();
    private final float radius;
    private final float spacing;
    private IntMapper colorProvider;
    private int tabCount;
    private int currentPage;
    private float pageOffset;

    public CirclePageTabIndicator(Context context) {
        this(context, null);
    }

    public CirclePageTabIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageTabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 4 dp and the gap between dots is 12 dp, both in pixels.
        radius = 4 * density;
        spacing = 12 * density;
    }

    public void setTabCount(int count) {
        tabCount = count;
        // The measured width depends on the count, so a layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setColorProvider(IntMapper provider) {
        colorProvider = provider;
        invalidate();
    }

    /**
     * offset is the fraction (0 to 1) of the way from page pos to the next one.
     */
    public void setCurrentPage(int pos, float offset) {
        currentPage = pos;
        pageOffset = offset;
        invalidate();
    }

    private int colorOf(int page) {
        return colorProvider != null ? colorProvider.mapValue(page) : Color.WHITE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the dots plus the gaps between them, and max keeps zero tabs from giving a
        // negative gap. For example, density 1 and 3 tabs give 24 + 24 = 48 px plus padding.
        int width = (int) (tabCount * 2 * radius + Math.max(0, tabCount - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount <= 0) {
            return;
        }

        float step = 2 * radius + spacing;
        float rowWidth = tabCount * 2 * radius + (tabCount - 1) * spacing;
        // left is the centre of the first dot, with the row centred in the padded width.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // Clamped so the last page blends with its own color.
        int next = Math.min(currentPage + 1, tabCount - 1);
        int color = (Integer) colorBlender.evaluate(pageOffset, colorOf(currentPage), colorOf(next));

        // The other dots in the same color, faded.
        paint.setColor(color);
        paint.setAlpha(0x60);
        for (int i = 0; i < tabCount; i++) {
            canvas.drawCircle(left + i * step, cy, radius, paint);
        }

        // Setting the color again restores the color's own alpha, so the current dot is solid. For
        // example, page 1 at offset 0.5 puts it at left plus 1.5 steps, midway between dots 1 and
        // 2.
        paint.setColor(color);
        canvas.drawCircle(left + (currentPage + pageOffset) * step, cy, radius, paint);
    }
}

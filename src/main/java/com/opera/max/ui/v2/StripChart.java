/*
 * Draws a horizontal bar split into coloured strips whose widths are proportional to their
 * strengths, with fixed-width gaps between the strips that have a positive strength. setStrips
 * defines the strips and their colours, setStripValue sets each strength, and onDraw shares the
 * padded width left after the gaps among them; a strip at zero takes no width and adds no gap.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;

import java.util.ArrayList;
import java.util.List;

public class StripChart extends View {
	/**
	 * Holds one StripPaint per colour passed to setStrips, in drawing order.
	 */
	@SuppressWarnings("rawtypes")
	private final List strips = new ArrayList();

	private final Rect contentRect = new Rect();

	/**
	 * Mirrors whether gapPaint has zero alpha, so onDraw can skip drawing gaps.
	 */
	private boolean gapTransparent = true;
	private final Paint gapPaint = new Paint();
	private int gapWidth;

	public StripChart(Context context) {
		super(context);
		init(context);
	}

	public StripChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StripChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources res = context.getResources();
		gapWidth = res.getDimensionPixelSize(R.dimen.v2_width_card_apps_usage_item_strips_gap);
		gapPaint.setStyle(Paint.Style.FILL);
		gapPaint.setColor(Color.TRANSPARENT);
	}

	static void setupPaint(Paint paint) {
		paint.setStyle(Paint.Style.FILL);
	}

	public final void setStripValue(int index, float value) {
		assert (index >= 0 && index < strips.size());
		// When assertions are off, out-of-range indexes are ignored and negative values are
		// clamped to zero.
		if (index < 0 || index >= strips.size())
			return;

		assert (value >= 0.0F);
		if (value < 0.0F)
			value = 0.0F;

		boolean needUpdate = false;

		StripPaint stripPaint = (StripPaint) strips.get(index);

		// Repaints only when the strength actually changes.
		if (stripPaint.strength != value) {
			stripPaint.strength = value;
			needUpdate = true;
		}

		if (needUpdate) {
			invalidate();
		}
	}

	@SuppressWarnings("unchecked")
	public final void setStrips(int[] colors) {
		// Old strips are dropped before the length check, so an empty array leaves the chart with
		// none; strengths are then set per strip with setStripValue.
		strips.clear();
		invalidate();

		assert (colors.length > 0);
		if (colors.length <= 0)
			return;

		for (int color : colors) {
			strips.add(new StripPaint(color));
		}
	}

	public final boolean isEmpty() {
		return strips.isEmpty();
	}

	public int getStripCount() {
		return strips.size();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (strips.isEmpty() || contentRect.isEmpty())
			return;

		float totalStrength = 0;
		int livingStripsWithStrengthCount = 0;
		for (Object o : strips) {
			StripPaint stripPaint = (StripPaint) o;
			float stripStrength = stripPaint.strength;
			if (stripStrength > 0.0F) {
				livingStripsWithStrengthCount++;
				totalStrength += stripStrength;
			}
		}

		// n strips with positive strength need n - 1 gaps between them.
		int gapCount = livingStripsWithStrengthCount > 0 ? livingStripsWithStrengthCount - 1
				: livingStripsWithStrengthCount;
		int areaWidth = contentRect.width() - gapCount * gapWidth;
		if (totalStrength > 0.0F && areaWidth > 0) {
			int offset = 0;
			float usedStrength = 0;
			float prevEnd = 0;
			for (Object o : strips) {
				StripPaint stripPaint = (StripPaint) o;
				float stripStrength = stripPaint.strength;

				if (stripStrength > 0.0F) {
					usedStrength += stripStrength;
					// end is taken from the running total, so truncation errors do not add up
					// across strips. Example: width 100, gap 4, strengths 1 and 3 give areaWidth
					// 96; the first strip spans 0 to 24, a gap 24 to 28, the second 28 to 100.
					int end = (int) (areaWidth * usedStrength / totalStrength);

					// A gap is drawn before every drawn strip except the first, filling the
					// gapWidth just left of where this strip starts.
					if (!gapTransparent && offset > 0) {
						canvas.drawRect(offset + prevEnd - gapWidth, contentRect.top,
								offset + prevEnd, contentRect.bottom, gapPaint);
					}

					if (!stripPaint.transparent) {
						canvas.drawRect(offset + prevEnd, contentRect.top,
								offset + end, contentRect.bottom, stripPaint.paint);
					}

					prevEnd = end;
					// Each later strip is shifted right by one more gap.
					offset += gapWidth;
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Padding is subtracted, and right and bottom are clamped so the rect is never inverted
		// when padding exceeds the size.
		contentRect.left = getPaddingLeft();
		contentRect.top = getPaddingTop();
		contentRect.right = Math.max(w - getPaddingRight(), contentRect.left);
		contentRect.bottom = Math.max(h - getPaddingBottom(), contentRect.top);
	}

	public void setGapColor(int color) {
		if (gapPaint.getColor() != color) {
			gapPaint.setColor(color);
			// Only a switch between zero and non-zero alpha triggers a redraw here.
			boolean newGapTransparent = Color.alpha(color) == 0;
			if (gapTransparent != newGapTransparent) {
				gapTransparent = newGapTransparent;
				invalidate();
			}
		}
	}

	public void setGapWidth(int gapWidth) {
		assert gapWidth >= 0;
		if (gapWidth < 0)
			return;

		if (gapWidth != this.gapWidth) {
			this.gapWidth = gapWidth;
			invalidate();
		}
	}
}

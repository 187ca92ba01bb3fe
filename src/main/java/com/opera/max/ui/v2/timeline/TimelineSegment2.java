/*
 * Immutable description of one drawn piece of the timeline: a line, a two-part line, or a dot with
 * lines above and below it, created only through static factories. Dot factories take a
 * CompressionState and look up its stamp bitmap and color in TimelineResources. A null state is
 * asserted against and treated as COMPRESSED, and a null line style is treated as SOLID. Getters
 * assert that their field applies to the type.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.graphics.Bitmap;

public final class TimelineSegment2 {
	private final SegmentType2 type;
	private final Bitmap bitmap;
	private final LineStyle lineStyle;
	private final int color;
	private final int topColor;
	private final int bottomColor;

	private TimelineSegment2(SegmentType2 type, Bitmap bitmap, LineStyle lineStyle, int color, int topColor, int bottomColor) {
		this.type = type;
		this.bitmap = bitmap;
		this.lineStyle = lineStyle;
		this.color = color;
		this.topColor = topColor;
		this.bottomColor = bottomColor;
	}

	/**
	 * Only the style and color are used; the top and bottom colors are stored as 0.
	 */
	public static TimelineSegment2 line(LineStyle lineStyle, int color) {
		assert lineStyle != null;
		if (lineStyle == null) {
			lineStyle = LineStyle.SOLID;
		}
		return new TimelineSegment2(SegmentType2.LINE, null, lineStyle, color, 0, 0);
	}
	
	/**
	 * Note the argument order: the second argument goes to topColor and the third to color, while
	 * bottomColor is 0.
	 */
	public static TimelineSegment2 lineParts(LineStyle lineStyle, int topColor, int color) {
		assert lineStyle != null;
		if (lineStyle == null) {
			lineStyle = LineStyle.SOLID;
		}
		return new TimelineSegment2(SegmentType2.LINE_PARTS, null, lineStyle, color, topColor, 0);
	}
	
	/**
	 * For DOT_TOP the line below the dot takes the state's color.
	 */
	public static TimelineSegment2 dotTop(Context context, CompressionState state, int topColor) {
		state = nonNullState(state);
		return new TimelineSegment2(
				SegmentType2.DOT_TOP, 
				TimelineResources.getInstance(context).getBitmap(state), 
				null, 0, topColor, 
				TimelineResources.getInstance(context).getColor(state));
	}
	
	/**
	 * Unlike dotTop and dotBottom, both line colors come from the caller, and the state only picks
	 * the bitmap.
	 */
	public static TimelineSegment2 dotCenter(Context context, CompressionState state, int topColor, int bottomColor) {
		state = nonNullState(state);
		return new TimelineSegment2(
				SegmentType2.DOT_CENTER, 
				TimelineResources.getInstance(context).getBitmap(state), 
				null, 0, topColor, bottomColor);
	}

	/**
	 * Stores the state's color as color with a SOLID style, alongside the caller's top and bottom
	 * colors.
	 */
	public static TimelineSegment2 dotsTopBottom(Context context, CompressionState state, int topColor, int bottomColor) {
		state = nonNullState(state);
		return new TimelineSegment2(
				SegmentType2.DOTS_TOP_BOTTOM, 
				TimelineResources.getInstance(context).getBitmap(state), 
				LineStyle.SOLID, 
				TimelineResources.getInstance(context).getColor(state), 
				topColor, bottomColor);
	}
	
	/**
	 * With assertions off, a null state falls back to COMPRESSED so the resource lookups still get
	 * a value.
	 */
	private static CompressionState nonNullState(CompressionState state) {
		assert state != null;
		return state != null ? state : CompressionState.COMPRESSED;
	}
	
	/**
	 * For DOT_BOTTOM the line above the dot takes the state's color.
	 */
	public static TimelineSegment2 dotBottom(Context context, CompressionState state, int bottomColor) {
		state = nonNullState(state);
		return new TimelineSegment2(
				SegmentType2.DOT_BOTTOM, 
				TimelineResources.getInstance(context).getBitmap(state), 
				null, 
				0,
				TimelineResources.getInstance(context).getColor(state),
				bottomColor);
	}
	
	public final SegmentType2 getType() {
		return type;
	}

	/**
	 * Bitmaps are compared by reference, which matches because TimelineResources hands out one
	 * shared bitmap per state. The argument must not be null.
	 */
	public final boolean isSameAs(TimelineSegment2 segment) {
		return type == segment.type && bitmap == segment.bitmap
				&& lineStyle == segment.lineStyle
				&& color == segment.color
				&& topColor == segment.topColor
				&& bottomColor == segment.bottomColor;
	}
	
	public final Bitmap getBitmap() {
		assert type != SegmentType2.LINE && type != SegmentType2.LINE_PARTS;
		return bitmap;
	}

	public final LineStyle getLineStyle() {
		// Dot types other than DOTS_TOP_BOTTOM store a null style and color 0, so reading them is
		// asserted against.
		assert type == SegmentType2.LINE || type == SegmentType2.LINE_PARTS || type == SegmentType2.DOTS_TOP_BOTTOM;
		return lineStyle;
	}

	public final int getColor() {
		assert type == SegmentType2.LINE || type == SegmentType2.LINE_PARTS || type == SegmentType2.DOTS_TOP_BOTTOM;
		return color;
	}

	/**
	 * Color of the line above the dot or the middle part; 0 draws none.
	 */
	public final int getTopColor() {
		assert type != SegmentType2.LINE;
		return topColor;
	}

	public final int getBottomColor() {
		// LINE stores 0 for both of its end colors.
		assert type != SegmentType2.LINE;
		return bottomColor;
	}
}

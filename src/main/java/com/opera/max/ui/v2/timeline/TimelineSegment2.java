package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Immutable description of one drawn piece of the timeline; which fields mean anything depends on
 * the type, as the getter asserts show.
 */
public final class TimelineSegment2 {
	private final SegmentType2 type;
	private final Bitmap bitmap;
	private final LineStyle lineStyle;
	private final int color;
	private final int width;
	private final int height;

	private TimelineSegment2(SegmentType2 type, Bitmap bitmap, LineStyle lineStyle, int color, int width, int height) {
		this.type = type;
		this.bitmap = bitmap;
		this.lineStyle = lineStyle;
		this.color = color;
		this.width = width;
		this.height = height;
	}

	/**
	 * A null style fails the assert in debug builds and falls back to SOLID in release builds.
	 */
	public static TimelineSegment2 line(LineStyle lineStyle, int color) {
		assert lineStyle != null;
		if (lineStyle == null) {
			lineStyle = LineStyle.SOLID;
		}
		return new TimelineSegment2(SegmentType2.LINE, null, lineStyle, color, 0, 0);
	}
	
	public static TimelineSegment2 lineParts(LineStyle lineStyle, int width, int color) {
		assert lineStyle != null;
		if (lineStyle == null) {
			lineStyle = LineStyle.SOLID;
		}
		return new TimelineSegment2(SegmentType2.LINE_PARTS, null, lineStyle, color, width, 0);
	}
	
	/**
	 * For DOT_TOP the height field holds the state's color, not a size; getHeight returns that
	 * color.
	 */
	public static TimelineSegment2 dotTop(Context context, CompressionState state, int dotsWidth) {
		state = nonNullState(state);
		return new TimelineSegment2(
				SegmentType2.DOT_TOP, 
				TimelineResources.getInstance(context).getBitmap(state), 
				null, 0, dotsWidth, 
				TimelineResources.getInstance(context).getColor(state));
	}
	
	/**
	 * Line style and color stay unset here, so getLineStyle and getColor assert for DOT_CENTER.
	 */
	public static TimelineSegment2 dotCenter(Context context, CompressionState state, int dotSize, int lineSize) {
		state = nonNullState(state);
		return new TimelineSegment2(
				SegmentType2.DOT_CENTER, 
				TimelineResources.getInstance(context).getBitmap(state), 
				null, 0, dotSize, lineSize);
	}

	public static TimelineSegment2 dotsTopBottom(Context context, CompressionState state, int dotSize, int lineSize) {
		state = nonNullState(state);
		return new TimelineSegment2(
				SegmentType2.DOTS_TOP_BOTTOM, 
				TimelineResources.getInstance(context).getBitmap(state), 
				LineStyle.SOLID, 
				TimelineResources.getInstance(context).getColor(state), 
				dotSize, lineSize);
	}
	
	/**
	 * Null fails the assert in debug builds; release builds fall back to COMPRESSED.
	 */
	private static CompressionState nonNullState(CompressionState state) {
		assert state != null;
		return state != null ? state : CompressionState.COMPRESSED;
	}
	
	/**
	 * For DOT_BOTTOM the width field holds the state's color and the height field holds dotsWidth.
	 */
	public static TimelineSegment2 dotBottom(Context context, CompressionState state, int dotsWidth) {
		state = nonNullState(state);
		return new TimelineSegment2(
				SegmentType2.DOT_BOTTOM, 
				TimelineResources.getInstance(context).getBitmap(state), 
				null, 
				0,
				TimelineResources.getInstance(context).getColor(state),
				dotsWidth);
	}
	
	public final SegmentType2 getType() {
		return type;
	}

	/**
	 * Bitmaps are compared by reference; this works because TimelineResources hands out one shared
	 * bitmap per state.
	 */
	public final boolean isSameAs(TimelineSegment2 segment) {
		return type == segment.type && bitmap == segment.bitmap
				&& lineStyle == segment.lineStyle
				&& color == segment.color
				&& width == segment.width
				&& height == segment.height;
	}
	
	public final Bitmap getBitmap() {
		assert type != SegmentType2.LINE && type != SegmentType2.LINE_PARTS;
		return bitmap;
	}

	public final LineStyle getLineStyle() {
		assert type == SegmentType2.LINE || type == SegmentType2.LINE_PARTS || type == SegmentType2.DOTS_TOP_BOTTOM;
		return lineStyle;
	}

	public final int getColor() {
		assert type == SegmentType2.LINE || type == SegmentType2.LINE_PARTS || type == SegmentType2.DOTS_TOP_BOTTOM;
		return color;
	}

	/**
	 * Gives a dot size or dots width for dot types; for DOT_TOP the height holds the color
	 * instead.
	 */
	public final int getWidth() {
		assert type != SegmentType2.LINE;
		return width;
	}

	public final int getHeight() {
		assert type != SegmentType2.LINE;
		return height;
	}
}

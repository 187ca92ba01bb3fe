/*
 * Custom View that draws one vertical piece of the timeline, centred horizontally inside its
 * padding, from the props held in a TimelineSegment2. onDraw chooses a layout by props type: a
 * plain line, a line split into top, middle and bottom parts, or lines with a dot bitmap at the
 * top, centre, bottom or both ends. onMeasure sizes the view from the same type and bitmap.
 * setProps swaps the props and then either requests a relayout or only redraws. drawSegment does
 * the shared work of stroking a solid or dotted vertical run.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;

public class TimelineSegment extends View {
	private final Paint paint;
	/**
	 * Starts as a solid line and is replaced through setProps.
	 */
	private TimelineSegment2 props;
	private int thickness;
	/**
	 * Distance from the inner top or bottom edge to the centre of the top or bottom dot.
	 */
	private int dotEdgeOffset;

	public TimelineSegment(Context context) {
		super(context);
		this.props = TimelineSegment2.line(LineStyle.SOLID, 0);
		this.paint = new Paint();
		this.init(context);
	}

	public TimelineSegment(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.props = TimelineSegment2.line(LineStyle.SOLID, 0);
		this.paint = new Paint();
		this.init(context);
	}

	public TimelineSegment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.props = TimelineSegment2.line(LineStyle.SOLID, 0);
		this.paint = new Paint();
		this.init(context);
	}

	/**
	 * The stroke width equals the line thickness, so every drawLine paints a band of that width.
	 */
	private void init(Context context) {
		Resources resources = context.getResources();
		this.thickness = resources.getDimensionPixelSize(R.dimen.v2_timeline_thickness);
		this.dotEdgeOffset = resources.getDimensionPixelOffset(R.dimen.v2_timeline_dot_edge_offset);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth((float) this.thickness);
	}

	/**
	 * Centres the bitmap on the given point.
	 */
	private void drawDot(Canvas canvas, float x, float y) {
		Bitmap bitmap = this.props.getBitmap();
		assert bitmap != null;
		if(bitmap != null) {
			canvas.drawBitmap(bitmap, x - (float) bitmap.getWidth() / 2.0F, y - (float) bitmap.getHeight() / 2.0F, null);
		}

	}

	/**
	 * Skips empty or inverted runs and fully transparent colours. A DOTTED run needs at least
	 * three dots, which means a length of nine thicknesses; it draws a solid first sixth, then
	 * dashes one thickness long every two thicknesses, then a solid tail to y2. With thickness 4,
	 * y1 0 and y2 120, it draws 0 to 20, dashes 24 to 28 through 88 to 92, then 96 to 120.
	 */
	private void drawSegment(Canvas canvas, LineStyle style, int color, float x, float y1, float y2) {
		assert style != null;
		if(y1 < y2 && Color.alpha(color) != 0 && style != null) {
			this.paint.setColor(color);
			switch(style) {
				// Falls through to SOLID when the thickness is not positive or the run is too
				// short for three dots, so such runs draw solid.
				case DOTTED:
					if(this.thickness > 0) {
						int period = this.thickness * 2;
						int dots = (int) ((y2 - y1) * 2.0F / (float) (period * 3));
						if(dots >= 3) {
							float dot0 = y1 + (y2 - y1) / 6.0F;
							canvas.drawLine(x, y1, x, dot0, this.paint);
							float dot1 = y2 - (y2 - y1) / 6.0F;

							float i;
							for(i = dot0 + (float) (this.thickness * 3); i <= dot1; i += (float) period) {
								canvas.drawLine(x, i - (float) period, x, i - (float) this.thickness, this.paint);
							}

							canvas.drawLine(x, i - (float) period, x, y2, this.paint);
							return;
						}
					}
				case SOLID:
					canvas.drawLine(x, y1, x, y2, this.paint);
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		int pt = this.getPaddingTop();
		int pb = this.getPaddingBottom();
		// The top and bottom dots sit dotEdgeOffset inside the vertical padding, while DOT_CENTER
		// and LINE_PARTS split the padded height instead.
		int topDotY = pt + this.dotEdgeOffset;
		int bottomDotY = height - pb - this.dotEdgeOffset;
		float middleY = pt + (height - pb - pt) / 2.0F;
		float pl = (float) this.getPaddingLeft();
		float pr = (float) this.getPaddingRight();
		float x = pl + ((float) width - pl - pr) / 2.0F;
		switch(this.props.getType()) {
			// The stubs outside the dots are always solid in their own top and bottom colours;
			// only the run between the dots uses the props line style.
			case DOTS_TOP_BOTTOM:
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getTopColor(), x, (float) pt, (float) topDotY);
				this.drawSegment(canvas, this.props.getLineStyle(), this.props.getColor(), x, (float) topDotY, (float) bottomDotY);
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getBottomColor(), x, (float) bottomDotY, (float) (height - pb));
				// The dots are drawn after the lines so that each bitmap covers the line ends
				// beneath it.
				this.drawDot(canvas, x, (float) topDotY);
				this.drawDot(canvas, x, (float) bottomDotY);
				break;
			case LINE_PARTS:
				// The middle part is a third of the inner height, capped at six thicknesses, and
				// the rest is split evenly; an inner height of 300 with thickness 4 gives a middle
				// of 24 and outer parts of 138.
				float partHeight = ((height - pb - pt) - Math.min((height - pb - pt) / 3.0F, (float) (this.thickness * 6))) / 2.0F;
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getTopColor(), x, (float) pt, pt + partHeight);
				LineStyle style = this.props.getLineStyle();
				int color = this.props.getColor();
				float partTop = pt + partHeight;
				float partBottom = (height - pb) - partHeight;
				assert style != null;
				// middle part: short dashes of the line thickness instead of the regular dotted pattern
				if(!(partTop >= partBottom) && Color.alpha(color) != 0 && style != null) {
					this.paint.setColor(color);
					switch(style) {
						case DOTTED:
							if(this.thickness > 0) {
								int period = this.thickness * 2;
								// Dashes start one thickness below partTop and repeat every two
								// thicknesses while they begin above partBottom; with partTop 138,
								// partBottom 162 and thickness 4, this draws 142 to 146, 150 to
								// 154 and 158 to 162.
								for(float y = partTop + this.thickness; y < partBottom; y += (float) period) {
									canvas.drawLine(x, y, x, y + this.thickness, this.paint);
								}
								break;
							}
							// Without a positive thickness, a dotted middle falls back to a solid
							// line.
							canvas.drawLine(x, partTop, x, partBottom, this.paint);
							break;
						case SOLID:
							canvas.drawLine(x, partTop, x, partBottom, this.paint);
							break;
						default:
							break;
					}
				}
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getBottomColor(), x, partBottom, (float) (height - pb));
				break;
			case DOT_TOP:
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getTopColor(), x, (float) pt, (float) topDotY);
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getBottomColor(), x, (float) topDotY, (float) (height - pb));
				this.drawDot(canvas, x, (float) topDotY);
				break;
			case DOT_CENTER:
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getTopColor(), x, (float) pt, middleY);
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getBottomColor(), x, middleY, (float) (height - pb));
				this.drawDot(canvas, x, middleY);
				break;
			case DOT_BOTTOM:
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getTopColor(), x, (float) pt, (float) bottomDotY);
				this.drawSegment(canvas, LineStyle.SOLID, this.props.getBottomColor(), x, (float) bottomDotY, (float) (height - pb));
				this.drawDot(canvas, x, (float) bottomDotY);
				break;
			case LINE:
				this.drawSegment(canvas, this.props.getLineStyle(), this.props.getColor(), x, (float) pt, (float) (height - pb));
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = 0;
		int measuredHeight = 0;
		switch(this.props.getType()) {
			case DOTS_TOP_BOTTOM:
			case DOT_BOTTOM:
			case DOT_CENTER:
			case DOT_TOP:
				measuredWidth = Math.max(this.thickness, this.props.getBitmap().getWidth());
				measuredHeight = this.dotEdgeOffset * 2;
				if(this.props.getType() == SegmentType2.DOTS_TOP_BOTTOM) {
					measuredHeight += this.props.getBitmap().getHeight();
				}
				break;
			case LINE_PARTS:
			case LINE:
				measuredWidth = this.thickness;
				measuredHeight = 0;
		}

		measuredWidth += this.getPaddingLeft() + this.getPaddingRight();
		measuredHeight += this.getPaddingTop() + this.getPaddingBottom();
		this.setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, 0), resolveSizeAndState(measuredHeight, heightMeasureSpec, 0));
	}

	/**
	 * Ignores null props and props that isSameAs the current ones. A type change, or a different
	 * bitmap object on a dot type, can change the measured size and so requests layout; any other
	 * change only redraws.
	 */
	public void setProps(TimelineSegment2 props) {
		assert props != null;
		if(props != null && !this.props.isSameAs(props)) {
			boolean widthChanged = this.props.getType() != props.getType()
					|| props.getType() != SegmentType2.LINE && props.getType() != SegmentType2.LINE_PARTS && this.props.getBitmap() != props.getBitmap();
			this.props = props;
			if(widthChanged) {
				this.requestLayout();
			} else {
				this.invalidate();
			}
		}

	}
}

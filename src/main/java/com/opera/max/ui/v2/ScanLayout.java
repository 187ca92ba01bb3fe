/*
 * Draws an animated scanning band over the layout's first child: a horizontal line sweeps down and
 * up through a box derived from the child's bounds, trailed by a curved, gradient-filled shape.
 * onLayout computes the box, getFrameTime turns the uptime clock into a 0 to 1 to 0 position, and
 * dispatchDraw paints over the children and schedules the next frame, so the animation runs for as
 * long as the view keeps being drawn.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

public class ScanLayout extends FrameLayout {
	private Paint fillPaint;
	private Paint strokePaint;
	private Path path;
	private float left;
	private float right;
	private float top;
	private float bottom;
	private float curveWidth;
	private Interpolator interpolator;

	public ScanLayout(Context context) {
		super(context);
		init();
	}

	public ScanLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScanLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float dpToPx = getResources().getDisplayMetrics().density;

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(0x9999cc00);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3.0f * dpToPx);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setColor(0x9999cc00);

		path = new Path();

		interpolator = new AccelerateDecelerateInterpolator();
		curveWidth = dpToPx * 33;
	}

	/**
	 * One cycle is 1200 ms: the first 600 ms rise from 0 to 1 and the last 600 ms fall back, each
	 * eased; for example 300 ms and 900 ms into the cycle both give 0.5.
	 */
	private float getFrameTime() {
		long fullTime = 1200;
		long stepTime = fullTime / 2;
		long time = SystemClock.uptimeMillis() % fullTime;
		if (time < stepTime) {
			return interpolator.getInterpolation((float) time / stepTime);
		} else {
			return 1.0f - interpolator.getInterpolation(((float) time - stepTime) / stepTime);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		float frameTime = getFrameTime();
		float height = bottom - top;
		// ty is the scan line's y and tyn the vertical middle of the box.
		float ty = top + frameTime * height;
		float tyn = top + 0.5f * height;

		// apply scanner movement hysteresis delta
		float delta = (frameTime - 0.5f) * 0.2f * height;

		// delta runs from -0.1 to +0.1 of the height, so the tail's start point shifts with the
		// line; the gradient is rebuilt each frame because its centre follows ty.
		Shader shader = new RadialGradient(right * 0.33f, (tyn + delta + ty) / 2, right * 0.2f,
				0x4c99cc00, 0x9999cc00,
				Shader.TileMode.CLAMP);

		fillPaint.setShader(shader);

		// The shape starts at the left edge near the middle, curves to the line's left end, runs
		// along the line and curves back to the middle, forming the tail behind it.
		Path p = path;
		p.reset();
		p.moveTo(0, tyn + delta);
		p.quadTo(left + curveWidth, ty, left, ty);
		p.lineTo(right, ty);
		p.quadTo(right - curveWidth, ty, 0, tyn);
		p.close();

		canvas.drawPath(p, fillPaint);

		canvas.drawLine(left, ty, right, ty, strokePaint);

		// Redraw frame
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		View content = getChildAt(0);
		if (content != null) {
			float dpToPx = getResources().getDisplayMetrics().density;

			// dx is negative, so the band reaches 20 dp past the child on each side, while it is
			// inset 40 dp from the child's top and bottom; with no child the box stays at zero
			// size.
			float dx = -20 * dpToPx;
			this.left = content.getLeft() + dx;
			this.right = content.getRight() - dx;

			float dy = 40 * dpToPx;
			this.top = content.getTop() + dy;
			this.bottom = content.getBottom() - dy;
		}
	}
}

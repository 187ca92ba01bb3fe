/*
 * One pie chart segment: a paint set up by the owning chart and then coloured, plus its sweep
 * angle.
 */
package com.opera.max.ui.v2;

import android.graphics.Paint;

final class PieSlice {
    final Paint paint;
    final PieChart chart;
    float sweepAngle;

    public PieSlice(PieChart chart, int color) {
        this.chart = chart;
        paint = new Paint();
        chart.setupPaint(paint);
        paint.setColor(color);
    }
}

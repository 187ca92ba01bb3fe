/*
 * Paint for one strip-chart series, with a strength value and a flag for a fully transparent
 * colour.
 */
package com.opera.max.ui.v2;

import android.graphics.Paint;

final class StripPaint {
    final Paint paint;
    float strength;
    final boolean transparent;

    public StripPaint(int color) {
        paint = new Paint();
        StripChart.setupPaint(paint);
        paint.setColor(color);
        // Alpha is the top byte, since >> binds tighter than &. For 0x00FF0000, (color >> 24) &
        // 255 = 0, so the paint is marked transparent.
        transparent = (255 & color >> 24) == 0;
    }
}

/*
 * Copies the activity window's decor view into a new ARGB_8888 bitmap, leaving out the strip above
 * the visible display frame. It returns null when there is no window or no drawing cache, or when
 * an exception occurs.
 */
package com.opera.max.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class ScreenshotCapture {

    public static Bitmap captureScreenshot(Activity activity) {
        Bitmap bitmap = null;
        View windowDecorView = activity.getWindow() == null? null : activity.getWindow().getDecorView();
        if (windowDecorView != null) {
            windowDecorView.setDrawingCacheEnabled(true);
            try {
                Bitmap windowScreenshot = windowDecorView.getDrawingCache();
                if (windowScreenshot == null) { return null; }

                Rect displayFrame = new Rect();
                windowDecorView.getWindowVisibleDisplayFrame(displayFrame);
                // The visible frame's top is treated as the status bar height; e.g. a 1080x1920
                // cache with top 63 yields a 1080x1857 bitmap, drawn shifted up by 63 pixels.
                int statusBarHeight = displayFrame.top;

                bitmap = Bitmap.createBitmap(windowScreenshot.getWidth(), windowScreenshot.getHeight() - statusBarHeight,
                        Bitmap.Config.ARGB_8888);
                new Canvas(bitmap). drawBitmap(windowScreenshot, 0, -statusBarHeight, new Paint());
            } catch (Exception localException) {
                bitmap = null;
            } finally {
                // Runs on every path, including the early null return, so the drawing cache is
                // switched off again.
                windowDecorView.setDrawingCacheEnabled(false);
            }
        }
        return bitmap;
    }
}

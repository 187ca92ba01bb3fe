package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * One view at a time floating over other apps at the top of the screen, like a toast that can be
 * tapped. The caller puts its view in container, adds container to the window and posts
 * hideRunnable; the view fades out when it is dismissed.
 */
public final class OverlayManager {
    public static OverlayManager instance;

    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    public final FrameLayout container;
    /**
     * Uses the main looper so the timed hide and the post-fade clear run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
    public View currentView;
    public boolean showing;

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public OverlayManager(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        container = new FrameLayout(context);
        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY. Earlier versions use
        // TYPE_SYSTEM_ALERT.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable and not touch modal: touches outside the overlay and key input go to the
        // app below.
        layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP;
        showAnimation.setDuration(300L);
    }

    /**
     * Takes the overlay off the screen at once.
     */
    public void clear() {
        // Cancels a pending hide so it cannot dismiss a view shown later.
        handler.removeCallbacks(hideRunnable);
        // removeView throws for a view that is not attached, and showing guards against that.
        if (showing) {
            windowManager.removeView(container);
            showing = false;
        }
        container.removeAllViews();
        currentView = null;
    }

    /**
     * Fades the shown view out, then clears it; a view shown meanwhile is left alone.
     */
    public void dismiss() {
        handler.removeCallbacks(hideRunnable);
        // Keeps the view being faded, so a newer view is not cleared when this fade ends.
        final View view = currentView;
        // If nothing is visible, there is nothing to fade, so the overlay is cleared at once.
        if (!showing || view == null) {
            clear();
            return;
        }
        Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(300L);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The clear is posted rather than run inside the animation callback, so the view
                // is not removed while its animation is still finishing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view shown during the fade stays up.
                        if (currentView == view) {
                            clear();
                        }
                    }
                });
            }
        });
        view.startAnimation(hideAnimation);
    }
}

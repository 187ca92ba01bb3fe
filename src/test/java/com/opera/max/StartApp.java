package com.opera.max;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.server.StandInServer;
import com.opera.max.server.TetheringStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): Robolectric is the Android host. It creates the Application,
 * launches the manifest's launcher activity, or the one that -Dapp.activity names with the
 * intent extras of -Dapp.extras ("key=value;key2=value2"; whole numbers, as int or else long,
 * and true/false are typed), runs the app's main looper and background work, following each activity that the
 * shown one starts, until the app rests on one screen for a few seconds; it names the screens it
 * passed, prints the texts the resting screen shows and writes a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Both are started before the Application is first used, so the app's start and screens
        // find them in place.
        StandInServer.start();
        TetheringStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        // An empty property means the manifest's launcher activity is used.
        String name = System.getProperty("app.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                System.out.println("The manifest has no launcher activity in the build yet.");
                return;
            }
        } else {
            // A name starting with "." is relative to the package, as in the manifest:
            // ".ui.v2.Main" becomes "com.opera.max.ui.v2.Main".
            intent = new Intent().setClassName(context, name.startsWith(".") ? "com.opera.max" + name : name);
        }
        Class<? extends Activity> activityClass;
        try {
            // The class is loaded here, so a name that is not in the build ends the run with a
            // message and does not fail the test.
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(intent.getComponent().getClassName() + " is not in the build yet.");
            return;
        }
        // An unset property splits into one empty pair and gives no extras; a pair with no "=" or
        // an empty key (eq 0) is skipped.
        for (String pair : System.getProperty("app.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq), value = pair.substring(eq + 1);
                // Only an optional minus and digits count as a number, so "1.5" or "+3" stays a
                // string; more than about 19 digits makes parseLong throw.
                if (value.matches("-?\\d+")) {
                    long number = Long.parseLong(value);
                    // A number that fits an int goes in as an int so getIntExtra finds it: "5" is
                    // an int, "3000000000" a long.
                    if (number == (int) number) {
                        intent.putExtra(key, (int) number);
                    } else {
                        intent.putExtra(key, number);
                    }
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        ActivityController<? extends Activity> controller = launch(activityClass, intent);
        // Follows the app as it moves on, until nothing new has opened for three seconds.
        for (long rest = System.currentTimeMillis() + 3000; System.currentTimeMillis() < rest; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent next = Shadows.shadowOf(controller.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println(controller.get().getClass().getName() + " started " + next.getComponent().getClassName());
                // The activity that was left is paused and stopped but not destroyed, as when a
                // new activity covers it.
                controller.pause().stop();
                controller = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                rest = System.currentTimeMillis() + 3000;
            }
        }
        Activity activity = controller.get();
        // The screen the app rests on may differ from the one launched; it names the output and
        // the PNG.
        activityClass = activity.getClass();
        View root = activity.getWindow().getDecorView();
        if (activity.getWindow().isFloating()) {
            // The host gives a wrap-content floating window no proper frame: measured as a device
            // does, at most the screen's width and as high as it needs, then again within the
            // width that the window took.
            int screen = activity.getResources().getDisplayMetrics().widthPixels;
            int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            root.measure(View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.AT_MOST), unbounded);
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getMeasuredWidth(), View.MeasureSpec.EXACTLY), unbounded);
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        System.out.println("== " + activityClass.getName() + " ==");
        printTexts(root);
        // A view that was never laid out has zero size, and createBitmap refuses zero; 480x800 is
        // used then.
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + activityClass.getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * As on Android, an activity that finishes in onCreate goes no further; the activity it
     * started in its place is launched instead.
     */
    private static ActivityController<? extends Activity> launch(Class<? extends Activity> activityClass, Intent intent) throws Exception {
        // Only onCreate runs here, so an activity that finishes in it is never started or resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
        Activity activity = controller.get();
        // Work that onCreate posted runs before isFinishing is read.
        ShadowLooper.idleMainLooper();
        if (activity.isFinishing()) {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println(activityClass.getName() + " finished and started " + next.getComponent().getClassName());
                // Recurses, so a chain of such activities is followed to the first one that stays.
                return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
        }
        // An activity that finished without starting another is still brought all the way up.
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * A view that is INVISIBLE or GONE is skipped along with all its children. Texts print depth
     * first in child order, and empty ones are left out.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

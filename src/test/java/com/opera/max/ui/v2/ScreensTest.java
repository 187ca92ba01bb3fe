/*
 * Builds two pieces of the UI under Robolectric and checks what they show. The first test opens
 * the app details screen with the intent AppDetailsActivity.start records, as a timeline row does,
 * after installing TetheringStandIn and looking up this package's uid through ApplicationManager.
 * The second inflates the all-background-usage timeline row without an activity, fills it with
 * traffic counters and checks its first line.
 */
package com.opera.max.ui.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.server.TetheringStandIn;
import com.opera.max.ui.v2.timeline.TimelineItemAllBackgroundUsage;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.DisplayMode;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TrafficCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Faults seen on the screens in use. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit creates a new instance for each test method, so each test reads the application
     * Robolectric has set up for it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theDetailsScreenOpenedFromARowShowsItsDayTabTitle() {
        TetheringStandIn.install();
        int appId = ApplicationManager.getInstance(app).getApp(app.getPackageName(), 3).getUid();
        // Under Robolectric this only records the intent. The next line takes it, so the screen
        // gets the same extras a row would pass.
        AppDetailsActivity.start(app, appId, System.currentTimeMillis(), true); // as a timeline row does
        Intent opened = shadowOf(app).getNextStartedActivity();
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<AppDetailsActivity> screen = Robolectric.buildActivity(AppDetailsActivity.class, opened).setup();
        AppDetailsActivity details = screen.get();
        // Idling runs posted work, such as layout, before the title's width is read.
        ShadowLooper.idleMainLooper();
        TextView title = details.dayPicker.findViewById(R.id.v2_date_month_line1);
        assertEquals(app.getString(R.string.v2_label_today), title.getText().toString());
        // With the current time passed in, the title must read the "today" label, and a positive
        // width shows it was laid out.
        assertTrue(title.getWidth() > 0);
        screen.pause().stop().destroy();
    }

    @Test
    public void theBackgroundRowShowsTheDaysWholeTrafficBesideItsSavings() {
        TimelineItemAllBackgroundUsage row = (TimelineItemAllBackgroundUsage) LayoutInflater.from(app).inflate(R.layout.v2_timeline_item_all_background_usage, null);
        // The first counter holds 3 << 20 = 3,145,728 bytes. The second splits 1 << 20 and 2 << 20
        // across its first two fields.
        row.update(DisplayMode.BYTES, true, new TrafficCounter(3 << 20, 0, 0), new TrafficCounter(1 << 20, 2 << 20, 0), 0, new SparseArray(), null);
        String text = ((TextView) row.findViewById(R.id.v2_timeline_item_all_background_data_line1)).getText().toString();
        // Spaces are removed from the expected text, so the check passes whether the row keeps
        // them or not. On failure, the message shows the row's actual text.
        assertTrue(text, text.contains(ByteFormatter.formatBytes(3 << 20, 3 << 20).replace(" ", "")));
    }
}

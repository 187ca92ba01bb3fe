package com.opera.max.ui.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.server.TetheringStandIn;
import com.opera.max.web.ApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Faults seen on the screens in use. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theDetailsScreenOpenedFromARowShowsItsDayTabTitle() {
        TetheringStandIn.install();
        int appId = ApplicationManager.getInstance(app).getApp(app.getPackageName(), 3).getUid();
        AppDetailsActivity.start(app, appId, System.currentTimeMillis(), true); // as a timeline row does
        Intent opened = shadowOf(app).getNextStartedActivity();
        AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        TextView title = details.dayPicker.findViewById(R.id.v2_date_month_line1);
        assertEquals(app.getString(R.string.v2_label_today), title.getText().toString());
        assertTrue(title.getWidth() > 0);
    }
}

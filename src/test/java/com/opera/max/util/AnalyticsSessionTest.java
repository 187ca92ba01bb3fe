/*
 * Opens VpnNotSupportedActivity and checks, through FlurryAgent's isSessionActive, getUserId and
 * getEvents, that the shown screen opens a session under BoostConfig's client id. It also checks
 * that DEVICE_NOT_SUPPORTED is logged inside that session with the device model and SDK level, and
 * that destroying the screen returns the session to its earlier state.
 */
package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.opera.max.ui.v2.VpnNotSupportedActivity;
import com.opera.max.vpn.BoostConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A screen on show holds an analytics session under the client id; its events are logged in it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionTest {
    @Test
    public void screensOpenAndCloseTheSessionAndLogTheirEventsInIt() {
        // Both values are taken before the screen opens, so the checks hold even if an earlier
        // test left a session or events behind.
        boolean sessionBefore = FlurryAgent.isSessionActive();
        int first = FlurryAgent.getEvents().size();
        ActivityController<VpnNotSupportedActivity> screen = Robolectric.buildActivity(VpnNotSupportedActivity.class).setup();

        assertTrue(FlurryAgent.isSessionActive());
        assertEquals(BoostConfig.getInstance().clientId, FlurryAgent.getUserId());
        List<FlurryAgent.Event> events = FlurryAgent.getEvents();
        FlurryAgent.Event shown = events.get(events.size() - 1);
        // Setup must add exactly one event, and it must be the last one in the list.
        assertEquals(first + 1, events.size());
        assertEquals("DEVICE_NOT_SUPPORTED", shown.name);
        assertTrue(shown.inSession);
        assertEquals(Build.MODEL, shown.params.get("MODEL"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), shown.params.get("ANDROID_VERSION"));

        screen.pause().stop().destroy();
        // Compared against the state before the screen opened, not simply false.
        assertEquals(sessionBefore, FlurryAgent.isSessionActive());
    }
}

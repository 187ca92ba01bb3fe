/*
 * Tests the server capacity gate against a server object whose capacity, admitted installs, queue
 * and geo-block flag each test sets. The first test follows a queued install from the waiting-list
 * screen, through the daily noon checker alarm, to being allowed, with a notification each time
 * its position improves. The second reads the three kinds of reply from CapacityCheckRunner.
 * Replies are awaited by polling: waitFor idles the main looper every 20 ms until a condition
 * holds or 15 s pass. The queue position is kept in the "com.opera.boost.frs" preferences.
 */
package com.opera.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.server.StandInServer;
import com.opera.max.ui.v2.FirstRunScreen;
import com.opera.max.ui.v2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerCapacityTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // reset clears what earlier tests set on the shared server, so each test starts from an
        // empty state.
        server.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run until the condition holds; each check lasts at least 2.5 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            // Fails with "timed out" once 15000 ms have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ShadowAlarmManager.ScheduledAlarm checkerAlarm() {
        // Finds the scheduled alarm that targets the checker service, or null when none is set.
        // The first test uses null to show the alarm was removed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(ServerCapacity.ServerCapacityCheckerService.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the checker alarm as the system does: it starts the service, which stops itself after one check. */
    private void fireCheckerAlarm() throws InterruptedException {
        // The service is created from the alarm's saved intent, as the alarm would start it, and
        // the wait ends when it calls stopSelf.
        ServerCapacity.ServerCapacityCheckerService service = Robolectric.buildService(
                ServerCapacity.ServerCapacityCheckerService.class, shadowOf(checkerAlarm().operation).getSavedIntent()).create().get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private String notificationMessage() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        // The notification uses custom RemoteViews under id 7. They are inflated into a
        // FrameLayout to read the title and message texts.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.v2_app_name), ((TextView) view.findViewById(R.id.v2_notification_server_capacity_title)).getText().toString());
        return ((TextView) view.findViewById(R.id.v2_notification_server_capacity_message)).getText().toString();
    }

    @Test
    public void queuedInstallIsCheckedAtNoonAndNotifiedWhenItMovesUpAndIsAllowed() throws Exception {
        // Capacity 1 with one install already admitted and one queued ahead puts this install at
        // position 2, as the stored value checked below shows.
        server.capacity = 1;
        server.admitted.add("earlier install");
        server.queue.add("install ahead");

        // The app's start: the main screen finishes in onCreate and hands over to the waiting-list screen.
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        // MainActivity finishes in onCreate and starts FirstRunScreen. The next started activity
        // is that screen's intent, and setup runs it through to resumed.
        ActivityController<FirstRunScreen> screen = Robolectric.buildActivity(FirstRunScreen.class, shadowOf(app).getNextStartedActivity()).setup();
        TextView title = screen.get().findViewById(R.id.v2_first_screen_title);
        // The title changes to the reached-capacity text only once the server's reply has arrived.
        waitFor(() -> title.getText().toString().startsWith(app.getString(R.string.v2_first_run_screen_title_reached_capacity)));
        assertEquals(2, app.getSharedPreferences("com.opera.boost.frs", 0).getInt("capacity.server.queue.position", -1));
        assertFalse(ServerCapacity.isAllowed(app));
        screen.pause().stop().destroy();

        ShadowAlarmManager.ScheduledAlarm noon = checkerAlarm();
        // The checker alarm is a plain RTC alarm set for 12:00 on a day still ahead of now.
        assertEquals(AlarmManager.RTC, noon.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(noon.triggerAtTime);
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(noon.triggerAtTime > System.currentTimeMillis());

        // No change in the queue: no notification.
        fireCheckerAlarm();
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7));

        // Capacity 2 moves the install from position 2 to 1. It gets the advanced-in-queue message
        // and is still waiting.
        server.capacity = 2;
        fireCheckerAlarm();
        assertEquals(app.getString(R.string.v2_server_capacity_notification_advanced_in_queue_message), notificationMessage());
        assertEquals(1, app.getSharedPreferences("com.opera.boost.frs", 0).getInt("capacity.server.queue.position", -1));
        assertTrue(ServerCapacity.hasPendingQueue(app));

        // The notification opens the waiting-list screen, which checks again.
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7).contentIntent).getSavedIntent();
        ActivityController<FirstRunScreen> opened = Robolectric.buildActivity(FirstRunScreen.class, open).setup();
        // Opened from the notification, FirstRunScreen stays open rather than finishing, and it
        // checks the server again.
        assertFalse(opened.get().isFinishing());
        opened.pause().stop().destroy();

        server.capacity = 3;
        // Capacity 3 leaves room for this install. It gets the allowed message, the checker alarm
        // is gone and no queue is pending.
        fireCheckerAlarm();
        assertEquals(app.getString(R.string.v2_server_capacity_notification_allowed_message), notificationMessage());
        assertTrue(ServerCapacity.isAllowed(app));
        assertNull(checkerAlarm());
        assertFalse(ServerCapacity.hasPendingQueue(app));
    }

    @Test
    public void repliesAreReadAsAllowedQueuedOrGeoBlocked() throws Exception {
        // Each runner hands its one reply to the callback, so results fill in the order the
        // runners were made.
        List<CapacityResult> results = new ArrayList<>();
        // Capacity 0 with one install queued ahead: the reply puts this install at position 2 in a
        // queue of length 2, counting itself.
        server.capacity = 0;
        server.queue.add("install ahead");
        new CapacityCheckRunner(app, results::add);
        waitFor(() -> results.size() == 1);
        // With the geo block on, the reply code is GEO_IP_BLOCKED whatever the capacity.
        server.geoBlocked = true;
        new CapacityCheckRunner(app, results::add);
        waitFor(() -> results.size() == 2);
        server.geoBlocked = false;
        server.capacity = 5;
        // Capacity 5 gives OK, and that reply also makes isAllowed true afterwards.
        new CapacityCheckRunner(app, results::add);
        waitFor(() -> results.size() == 3);

        QueueCapacityResult queued = (QueueCapacityResult) results.get(0);
        assertEquals(CapacityResultCode.REACHED_CAPACITY, queued.getCode());
        assertEquals(2, queued.getQueuePosition());
        assertEquals(2, queued.getQueueLength());
        assertEquals(CapacityResultCode.GEO_IP_BLOCKED, results.get(1).getCode());
        assertEquals(CapacityResultCode.OK, results.get(2).getCode());
        assertTrue(ServerCapacity.isAllowed(app));
    }
}

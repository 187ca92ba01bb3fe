/*
 * Checks the crash-log upload cycle under Robolectric. A thread dies with an uncaught exception
 * and leaves a log in CrashHandler's logs directory, setupAlarm schedules the upload alarms, and
 * firing them runs CrashSenderService, which must post that log to the server from
 * StandInServer.start() and then delete it. uploadAlarm finds an alarm by its interval and
 * receiver class, and fire plays out what the system does after an alarm, from broadcast to
 * service start to self-stop. The steps must run in this order: log written, alarms set, first
 * alarm fired, then the repeating alarm fired once the directory is empty.
 */
package com.opera.max.crashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.opera.max.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashSenderServiceTest {
    /**
     * Both upload alarms target CrashSenderService$OnAlarmReceive, so the interval tells them
     * apart: 0 for the single first run, 2 * 60 * 60 * 1000 = 7,200,000 ms for the repeating one.
     * Returns null when neither matches, which the last assertion relies on.
     */
    private ShadowAlarmManager.ScheduledAlarm uploadAlarm(Application app, long interval) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.interval == interval && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(CrashSenderService$OnAlarmReceive.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm as the system does; its receiver starts the upload service, which runs it on its worker thread. */
    private void fire(Application app, ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Idling the main looper delivers the alarm's broadcast, so the receiver has run and
        // recorded its service start before getNextStartedService is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CrashSenderService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the service is built from the
        // captured intent and given one start command.
        CrashSenderService service = Robolectric.buildService(CrashSenderService.class, started).create().startCommand(0, 1).get();
        // The upload finishes on the service's worker thread, so this polls every 20 ms until the
        // service stops itself and fails after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !shadowOf(service).isStoppedBySelf(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void aCrashLogIsUploadedAndDeletedAndThenTheAlarmStops() throws Exception {
        // The server is reset before the crash, so the later size check can expect exactly one
        // log.
        StandInServer server = StandInServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The uncaught exception ends only this thread, not the test. The join makes sure the log
        // is on disk before the directory is listed.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash to upload");
        });
        thread.start();
        thread.join();
        File dir = new File(CrashHandler.getLogsDirectory(app));
        // Only one log is expected, so the first file listed holds the text that must reach the
        // server unchanged.
        File log = dir.listFiles()[0];
        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);

        // BoostUIService sets the upload alarms when it starts.
        CrashSenderService.setupAlarm(app);
        ShadowAlarmManager.ScheduledAlarm first = uploadAlarm(app, 0);
        assertTrue(first.triggerAtTime > 0);
        fire(app, first);
        // After the upload, the directory is empty and the server holds that exact text.
        assertEquals(0, dir.list().length);
        assertEquals(1, server.crashLogs.size());
        assertEquals(written, server.crashLogs.get(0));

        // With no logs left, the next run stops the repeating alarm.
        fire(app, uploadAlarm(app, 2 * 60 * 60 * 1000));
        // With nothing left to send, the service cancels the repeating alarm, so no alarm with
        // that interval remains.
        assertNull(uploadAlarm(app, 2 * 60 * 60 * 1000));
    }
}

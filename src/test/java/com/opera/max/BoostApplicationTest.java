/*
 * Checks under Robolectric that the application sets up its crash handler at start, and what that
 * handler leaves behind when a thread dies. The handler leaves one framed log file in its log
 * folder and a notification that opens the main screen. The second test throws a real uncaught
 * exception on a worker thread, then reads the log file back to check its framing and contents.
 */
package com.opera.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.opera.max.crashhandler.CrashHandler;
import com.opera.max.ui.v2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BoostApplicationTest {
    @Test
    public void startsWithTheCrashHandlerAndItsLogFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class named in the manifest, so this holds only
        // while that class is BoostApplication.
        assertTrue(app instanceof BoostApplication);
        // getLogsDirectory returns a path string. The folder must already exist right after start,
        // before any crash has happened.
        assertTrue(new File(CrashHandler.getLogsDirectory(app)).isDirectory());
    }

    @Test
    public void uncaughtExceptionWritesALogAndPostsTheCrashNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The lambda throws out of run(), so the thread's uncaught-exception handling runs on the
        // worker. join() returns only after that handling has finished writing.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        }, "worker");
        thread.start();
        thread.join();

        // Exactly one .log file means this crash wrote a single log and no earlier log was in the
        // folder.
        File[] logs = new File(CrashHandler.getLogsDirectory(app)).listFiles((dir, name) -> name.endsWith(".log"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The boundary is cut from the file name between the first '#' and the first '.'. For a
        // name like "a#xyz.log" it is "xyz", so the body must open with "--xyz\r\n" and end with
        // "--xyz--".
        String boundary = logs[0].getName().substring(logs[0].getName().indexOf('#') + 1, logs[0].getName().indexOf('.'));
        assertTrue(log.startsWith("--" + boundary + "\r\n"));
        assertTrue(log.contains("IllegalStateException: boom in worker"));
        // The quoted thread name shows which thread died.
        assertTrue(log.contains("\"worker\""));
        assertTrue(log.trim().endsWith("--" + boundary + "--"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The crash notification is looked up under id 3; the shadow returns null when nothing was
        // posted under that id.
        Notification notification = shadowOf(nm).getNotification(3);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.v2_crash_notification_header), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.v2_crash_notification_message), notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the PendingIntent must start MainActivity with
        // CATEGORY_LAUNCHER, as the launcher would.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}

/*
 * Drives MemoryMonitorService through its broadcasts. The start broadcast sets a wakeup alarm that
 * repeats every second; firing it leads to a service start, and one start command makes the log at
 * the static logPath hold a header and one sample. The stop broadcast then clears the alarm. The
 * alarm must be set before it can be fired, and the log is read after exactly one command.
 */
package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The debug memory logger: started and stopped by its broadcasts, it logs once per alarm. */
@RunWith(RobolectricTestRunner.class)
public class MemoryMonitorTest {
    @Test
    public void startBroadcastLogsEverySecondUntilTheStopBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.opera.max.memory_monitor.start"));
        // Broadcasts reach their receivers only when the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(MemoryMonitorService.isAlarmSet(app));
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarmFor(app, MemoryMonitorService.class);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(1000, alarm.getIntervalMs());

        // fire returns null if the alarm led to no start of MemoryMonitorService, and
        // assertNotNull catches that case.
        Intent started = AppHost.fire(app, alarm, MemoryMonitorService.class);
        assertNotNull(started);
        Robolectric.buildService(MemoryMonitorService.class, started).create().startCommand(0, 1);
        // The log's location comes from the service's static field, read by reflection.
        File log = new File((String) ReflectionHelpers.getStaticField(MemoryMonitorService.class, "logPath"));
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        // A header plus one sample: eight numbers separated by spaces, the first unsigned and the
        // seven after it possibly negative.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("Time DalvikHeapSize(kb)"));
        assertTrue(lines.get(1).matches("\\d+( -?\\d+){7}"));

        app.sendBroadcast(new Intent("com.opera.max.memory_monitor.stop"));
        ShadowLooper.idleMainLooper();
        // The service's own flag and the alarm manager must both show the alarm gone.
        assertFalse(MemoryMonitorService.isAlarmSet(app));
        assertNull(AppHost.alarmFor(app, MemoryMonitorService.class));
    }
}

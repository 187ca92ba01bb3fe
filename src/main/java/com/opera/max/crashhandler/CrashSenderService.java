/*
 * Uploads crash log files from the logs directory whenever an alarm starts the service, deleting
 * each file the server answers with 200 or 400. setupAlarm schedules a one-off broadcast about a
 * minute out and a repeating one every two hours, both handled by
 * CrashSenderService$OnAlarmReceive. The service cancels the repeating alarm once the directory is
 * missing or holds no .log files. On a mobile network it sends only after the cellular gap has
 * elapsed, and it stops after about 100 KiB of successful uploads.
 */
package com.opera.max.crashhandler;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.util.IoUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.vpn.BoostConfig;
import com.opera.max.vpn.NetworkMonitor;
import com.opera.max.web.ConnectivityMonitor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;

public class CrashSenderService extends IntentService implements FilenameFilter {
    /**
     * Minimum gap, in the units of TimeRange.now(), between two runs that may send over cellular.
     */
    private static final long CELLULAR_DELAY_TIME = 10800000;
    /**
     * Byte budget for cellular uploads in one run; 102400 bytes is 100 KiB.
     */
    private static final long CELLULAR_MAX_DATA = 102400;
    /**
     * Alarm delays in milliseconds of elapsed realtime: one minute to the single first run, two
     * minutes to the first periodic run, then two hours between periodic runs.
     */
    private static final long DELAY_FIRST_REQUEST = 60000;
    private static final long DELAY_STARTUP = 120000;
    private static final long DELAY_TIME = 7200000;
    private static final String PREF_FILE = "crashsender";
    private static final String PREF_LAST_SENT = "last_cellular_activation";
    /**
     * Distinct request codes keep the single and periodic broadcasts as separate PendingIntents,
     * so creating one does not replace the other.
     */
    private static final int REQUEST_PERIODIC = 0;
    private static final int REQUEST_SINGLE = 100;

    public CrashSenderService() {
        super(CrashSenderService.class.getName());
    }

    /**
     * Allows cellular only when at least CELLULAR_DELAY_TIME has passed since the stored time, and
     * stores the current time when it allows; with nothing stored the default is 0, so the first
     * check passes once the clock exceeds that gap.
     */
    private boolean canSendOnCellular() {
        boolean allowCellular = false;
        long lastCellularActivation = getLastTimeCellularWasActive();
        long curTime = TimeRange.now();
        // A stored time in the future means the clock moved back; it is reset to now and cellular
        // is refused, which restarts the wait.
        if (curTime < lastCellularActivation) {
            setLastTimeCellularWasActive(curTime);
        } else if (curTime >= CELLULAR_DELAY_TIME + lastCellularActivation) {
            setLastTimeCellularWasActive(curTime);
            allowCellular = true;
        }
        return allowCellular;
    }

    private String getBoundaryFromLogFilename(String filename) {
        // Takes the text between the first '#' and the first '.', so "crash#a1b2.log" yields
        // "a1b2"; without a '#', the start index is 0.
        return filename != null ? filename.substring(filename.indexOf('#') + 1, filename.indexOf('.')) : null;
    }

    private long getLastTimeCellularWasActive() {
        return getApplicationContext().getSharedPreferences(PREF_FILE, 0).getLong(PREF_LAST_SENT, 0);
    }

    @SuppressLint({"NewApi"})
    private static void scheduleFirstEvent(AlarmManager mgr, PendingIntent intent) {
        if (AppSettings.supportsKitKat) {
            mgr.setExact(3, SystemClock.elapsedRealtime() + DELAY_FIRST_REQUEST, intent);
        } else {
            mgr.set(3, SystemClock.elapsedRealtime() + DELAY_FIRST_REQUEST, intent);
        }
    }

    private void setLastTimeCellularWasActive(long time) {
        getApplicationContext().getSharedPreferences(PREF_FILE, 0).edit().putLong(PREF_LAST_SENT, time).apply();
    }

    public static void setupAlarm(Context context) {
        // Any existing periodic alarm is cancelled before both alarms are scheduled again.
        stopAlarm(context);
        AlarmManager mgr = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(context, CrashSenderService$OnAlarmReceive.class);
        scheduleFirstEvent(mgr, PendingIntent.getBroadcast(context, REQUEST_SINGLE, intent, 134217728));
        mgr.setInexactRepeating(3, SystemClock.elapsedRealtime() + DELAY_STARTUP, DELAY_TIME, PendingIntent.getBroadcast(context, REQUEST_PERIODIC, intent, 134217728));
    }

    public static void stopAlarm(Context context) {
        Intent intent = new Intent(context, CrashSenderService$OnAlarmReceive.class);
        AlarmManager mgr = (AlarmManager) context.getSystemService("alarm");
        // A null PendingIntent here means there is nothing to cancel; only the periodic request
        // code is looked up, so the single first-run broadcast is left alone.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_PERIODIC, intent, 536870912);
        if (pendingIntent != null) {
            mgr.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".log");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File dir = new File(CrashHandler.getLogsDirectory(getApplicationContext()));
        if (dir.exists()) {
            String[] fileList = dir.list(this);
            // With no pending logs, the repeating alarm is cancelled until setupAlarm is called
            // again.
            if (fileList.length == 0) {
                stopAlarm(getApplicationContext());
                return;
            }
            NetworkInfo info = ConnectivityMonitor.getInstance(getApplicationContext()).activeNetwork;
            if (info != null && info.isConnected()) {
                boolean isMobile = NetworkMonitor.isMobileType(info.getType());
                // Non-mobile networks always send; mobile networks send only when
                // canSendOnCellular allows it, and that check also records the time.
                if (!isMobile || canSendOnCellular()) {
                    long logsSentSize = 0;
                    // Uploads go through the configured server, like the app's other requests.
                    BoostConfig.init(getApplicationContext());
                    Arrays.sort(fileList, Collections.reverseOrder());
                    for (String filename : fileList) {
                        // On mobile, the budget is checked before each file, so the file that
                        // crosses 102400 bytes is still sent and the run ends at the next one;
                        // only files answered with 200 count toward the budget.
                        if (!isMobile || logsSentSize < CELLULAR_MAX_DATA) {
                            int code = -1;
                            File logFile = new File(dir, filename);
                            String boundary = getBoundaryFromLogFilename(filename);
                            if (boundary == null) {
                                logFile.delete();
                            } else {
                                CATCrashChannel commChannel = null;
                                DataInputStream inputStream = null;
                                try {
                                    commChannel = new CATCrashChannel("http://reports.example/", boundary);
                                    inputStream = new DataInputStream(new FileInputStream(logFile));
                                    commChannel.redirectStream(inputStream);
                                    // The response code decides the file's fate: 200 and 400
                                    // delete it, and any other code keeps it for a later run.
                                    code = commChannel.getResponseCode();
                                    if (code == 200) {
                                        logsSentSize += logFile.length();
                                    }
                                } catch (Exception e) {
                                    // An exception while sending still closes the stream, applies
                                    // the same delete rule and disconnects, then ends the whole
                                    // run, leaving the remaining files for the next alarm.
                                    IoUtils.closeQuietly(inputStream);
                                    if (code == 400 || code == 200) {
                                        logFile.delete();
                                    }
                                    if (commChannel != null) {
                                        commChannel.disconnect();
                                    }
                                    return;
                                } catch (Throwable th) {
                                    IoUtils.closeQuietly(inputStream);
                                    if (code == 400 || code == 200) {
                                        logFile.delete();
                                    }
                                    if (commChannel != null) {
                                        commChannel.disconnect();
                                    }
                                    throw th;
                                }
                                IoUtils.closeQuietly(inputStream);
                                if (code == 400 || code == 200) {
                                    logFile.delete();
                                }
                                commChannel.disconnect();
                            }
                        } else {
                            return;
                        }
                    }
                }
            }
        } else {
            stopAlarm(getApplicationContext());
        }
    }
}

/*
 * Samples this process's memory on a one-second repeating alarm and appends each reading as a line
 * to boost_memory_monitor.txt in external storage. startMonitoring deletes any old log, schedules
 * the alarm that starts this service and records a flag in shared preferences. stopMonitoring
 * cancels the alarm and clears the flag, which isAlarmSet reads with false as default. Each
 * onStartCommand opens the log in append mode, writes one line and closes it.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

public class MemoryMonitorService extends Service {

	private static final String logPath = Environment
			.getExternalStorageDirectory() + "/boost_memory_monitor.txt";

	private static PrintWriter openLogWriter() {
		try {
			// The header row is written only when the file does not exist yet, so a deleted log
			// starts again with column names.
			boolean writeHeader = !(new File(logPath)).exists();
			PrintWriter log = new PrintWriter(new BufferedWriter(
					new FileWriter(logPath, true)));
			if (writeHeader) {
				log.write("Time DalvikHeapSize(kb) DalvikHeapAlloc(kb) DalvikHeapFree(kb) NativeHeapSize(kb) NativeAllocatedHeap(kb) NativeFreeHeap(kb) ProccesAvailableMemory(kb)\n");
			}
			return log;
		} catch (IOException e) {
			// On an IOException the writer is null and that reading is dropped.
			return null;
		}
	}

	public static void startMonitoring(Context context) {
		PendingIntent serviceIntent = PendingIntent.getService(context, 0,
				new Intent(context, MemoryMonitorService.class), PendingIntent.FLAG_IMMUTABLE);
		File f = new File(logPath);
		if (f.exists()) {
			f.delete();
		}
		Calendar cal = Calendar.getInstance();
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The alarm first fires now and then every 1000 ms, waking the device; each firing reaches
		// onStartCommand.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				1000, serviceIntent);
		setAlarmFlag(context, true);
	}

	private static void setAlarmFlag(Context context, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences("MemoryMonitorService",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("alarm_set_flag", value);
		edit.commit();
	}

	public static void stopMonitoring(Context context) {
		// This PendingIntent matches the one from startMonitoring, with the same request code and
		// target, so cancel removes that alarm.
		PendingIntent serviceIntent = PendingIntent.getService(context, 0,
				new Intent(context, MemoryMonitorService.class), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(serviceIntent);
		setAlarmFlag(context, false);
	}

	public static boolean isAlarmSet(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("MemoryMonitorService",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("alarm_set_flag", false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		android.os.Debug.MemoryInfo mi = new android.os.Debug.MemoryInfo();
		android.os.Debug.getMemoryInfo(mi);
		// availableMB holds maxMemory minus totalMemory in bytes; like every other figure except
		// the time, it is divided by 1024 to print kilobytes.
		long availableMB = (Runtime.getRuntime().maxMemory() - Runtime
				.getRuntime().totalMemory());

		long totalHeapSize = (Runtime.getRuntime().totalMemory());
		long freeHeapSize = (Runtime.getRuntime().freeMemory());
		long nativeHeapAlloc = (Debug.getNativeHeapAllocatedSize());
		long nativeHeapFree = (Debug.getNativeHeapFreeSize());
		long nativeHeapSize = (Debug.getNativeHeapSize());
		// Columns follow the header, e.g. totalMemory 8,388,608 and freeMemory 2,097,152 print
		// 8192 total, 6144 used and 2048 free.
		String report = String
				.format(Locale.US, "%d %d %d %d %d %d %d %d\n",
						System.currentTimeMillis(), totalHeapSize / 1024,
						(totalHeapSize - freeHeapSize) / 1024,
						freeHeapSize / 1024, nativeHeapSize / 1024,
						nativeHeapAlloc / 1024, nativeHeapFree / 1024,
						availableMB / 1024);
		PrintWriter logWriter = openLogWriter();
		if (logWriter != null) {
			logWriter.write(report);
			logWriter.flush();
			logWriter.close();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

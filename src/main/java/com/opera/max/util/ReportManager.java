/*
 * Keeps a process-wide queue of finished one-day report slots for ReportSender. The current slot
 * spans 86400000 ms from TimeRange.slotStart, and rotate moves it to the tail of pendingReports
 * once it has ended. persist saves the slot starts to the private file "cached.reports", and
 * getInstance reloads them once and then rotates. startSendingIfReady starts a ReportSender, which
 * drains the queue and clears sending.
 */
package com.opera.max.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.WebTrafficManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public final class ReportManager {
	private final String platform = "android";

	private static ReportManager instance;
	private TimeRange currentSlot;
	/**
	 * Set under the lock in startSendingIfReady and cleared by the sender thread without the lock.
	 * Being volatile makes that clear visible, and while it is true no second sender starts.
	 */
	volatile boolean sending;
	final String deviceName;
	final WebTrafficManager usageStore;
	final ApplicationManager applicationManager;
	final BlockingDeque pendingReports;

	private ReportManager(final Context context, boolean cached) {
		usageStore = WebTrafficManager.getOrCreate(context);
		applicationManager = ApplicationManager.getInstance(context);
		deviceName = Build.MANUFACTURER + " " + Build.PRODUCT;
		pendingReports = new LinkedBlockingDeque();
		// The cached path leaves currentSlot null, so loadCached must set it before anything calls
		// rotate.
		if (cached) return;
		long startOfSlot = TimeRange.slotStart(TimeRange.now());
		currentSlot = new TimeRange(startOfSlot, 86400000L);
	}

	public synchronized static ReportManager current() {
		return instance;
	}

	/**
	 * A reloaded manager is rotated at once, because its current slot may have ended while the
	 * process was not running.
	 */
	public synchronized static ReportManager getInstance(final Context context) {
		if (instance != null) return instance;
		instance = loadCached(context);
		if (instance == null) {
			instance = new ReportManager(context, false);
		} else {
			instance.rotate();
		}
		return instance;
	}

	/**
	 * The file holds one start time per line: the current slot first, then the pending slots in
	 * queue order. For example, "86400000\n0\n" gives a current slot at 86400000 and one pending
	 * slot at 0. Any read or parse error yields null, and the file is deleted in every case.
	 */
	private static ReportManager loadCached(final Context context) {
		BufferedReader reader = null;
		ReportManager manager = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.openFileInput("cached.reports"), "UTF-8"));
			manager = new ReportManager(context, true);
			long start = Long.parseLong(reader.readLine());
			manager.currentSlot = new TimeRange(start, 86400000L);
			for (String line=reader.readLine(); line != null; line=reader.readLine()) {
				Long slotStart = Long.valueOf(line);
				TimeRange slot = new TimeRange(slotStart, 86400000L);
				manager.pendingReports.addLast(slot);
			}
		} catch (Exception e) {
			manager = null;
		} finally {
			IoUtils.closeQuietly(reader);
			context.deleteFile("cached.reports");
		}
		return manager;
	}

	public synchronized void onConnectivityChanged(final Context context,
			NetworkInfo active) {
		rotate();
		if ((active != null) && active.isConnected()) {
			startSendingIfReady(context);
		}
	}

	public synchronized void rotate() {
		long current = TimeRange.now();
		// Queues at most one slot per call: if the slot ended days ago, only that slot is queued,
		// and the new one starts at TimeRange.slotStart(now).
		if (current >= currentSlot.getEnd()) {
			pendingReports.addLast(currentSlot);
			currentSlot = new TimeRange(TimeRange.slotStart(current), 86400000L);
		}
	}

	public synchronized void startSendingIfReady(Context context) {
		NetworkInfo active = ConnectivityMonitor.getInstance(context).activeNetwork;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasSimCard = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		boolean connected = active != null && active.isConnected();
		if (connected && !pendingReports.isEmpty() && hasSimCard && !sending) {
			sending = true;
			new ReportSender(this, telephonyManager.getSimOperator()).start();
		}
	}

	public synchronized void persist(Context context) {
		FileOutputStream file = null;
		boolean error = false;
		try {
			file = context.openFileOutput("cached.reports", Context.MODE_PRIVATE);
			StringBuilder content = new StringBuilder();
			content.append(currentSlot.getStart()).append('\n');
			for (TimeRange slot : (BlockingDeque<TimeRange>) pendingReports) {
				content.append(slot.getStart()).append('\n');
			}
			file.write(content.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			error = true;
		} finally {
			IoUtils.closeQuietly(file);
		}
		// Deleting the file on failure keeps loadCached from reading a partial one.
		if (error) {
			context.deleteFile("cached.reports");
		}
	}

}

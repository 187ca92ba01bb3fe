/*
 * Bound service that exports app data for the packages in MigrationPackages after the app's other
 * services have shut down. Clients talk to it through a Messenger, and only messages from the UIDs
 * of installed listed packages are acted on. A what=1 message stores the client's reply Messenger
 * and has MigrationShutdownHelper bind ShutdownService, or call requestShutdown if it is already
 * bound. On a successful onServicesShutdown the app's main process is killed and a MigrationTask
 * starts. publishMigrationFile turns an exported file into a shared content URI, and sendResult
 * reports the URI, or a failure, to MigrationManager and to the client.
 */
package com.opera.max.web;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MigrationService extends Service implements MigrationCallback {
	/**
	 * Filled in onCreate with the UIDs of the listed packages that are installed; packages that
	 * are not found are skipped.
	 */
	private final Set allowedUids = new HashSet();
	private Messenger localMessenger;
	/**
	 * Reply Messenger from the latest what=1 message; results go only to this one client.
	 */
	private Messenger clientMessenger;
	private MigrationTask migrationTask;
	private MigrationShutdownHelper migrationShutdownHelper;

	static void publishMigrationFile(MigrationService service, File file) {
		Uri uri = null;
		// A null file skips the grants and reports failure through sendResult(null).
		if (file != null) {
			Context applicationContext = service.getApplicationContext();
			// The authority is the package name plus .fileprovider, and it must match the
			// authority the FileProvider is registered under, or getUriForFile fails.
			uri = FileProvider.getUriForFile(applicationContext, applicationContext.getApplicationContext().getPackageName() + ".fileprovider", file);
			// Let each migration package read the exported file
			String names[] = MigrationPackages.PACKAGE_NAMES;
			for (String pkgName : names) {
				applicationContext.grantUriPermission(pkgName, uri, 1);
			}
		}
		service.sendResult(uri);
	}

	public IBinder onBind(Intent intent) {
		return localMessenger.getBinder();
	}

	public void onCreate() {
		localMessenger = new Messenger(new MigrationHandler(this));
		migrationShutdownHelper = new MigrationShutdownHelper(this, this);
		PackageManager manager = getPackageManager();
		String names[] = MigrationPackages.PACKAGE_NAMES;
		int count = names.length;
		for (int index = 0; index < count; index++) {
			String pkgName = names[index];
			try {
				ApplicationInfo appInfo = manager.getApplicationInfo(pkgName, 0);
				if (appInfo != null) allowedUids.add(Integer.valueOf(appInfo.uid));
			}
			catch (PackageManager.NameNotFoundException exception) {}
		}
	}

	public void onDestroy() {
		// Cancels any running migration. Then, if the helper bound ShutdownService, it sends a
		// what=2 message carrying the helper's reply Messenger, so ShutdownService drops that
		// client, and unbinds.
		if (migrationTask != null) migrationTask.cancel(true);
		if (migrationShutdownHelper != null) {
			MigrationShutdownHelper helper = migrationShutdownHelper;
			helper.watchdog.cancel();
			if (helper.bound && helper.serviceMessenger != null) {
				Message message = Message.obtain(null, 2);
				message.replyTo = helper.replyMessenger;
				try {
					helper.serviceMessenger.send(message);
				}
				catch (RemoteException exception) {}
				helper.unbind();
			}
		}
	}

	public final void handleClientMessage(Message message) {
		// sendingUid identifies the calling app; messages from UIDs outside allowedUids are not
		// acted on.
		if (!allowedUids.contains(Integer.valueOf(message.sendingUid)))
			(new Object[1])[0] = "Unauthorized access: UID=" + Integer.toString(message.sendingUid);
		else
			switch (message.what) {
				case 1 :
					clientMessenger = message.replyTo;
					if (clientMessenger != null) {
						MigrationShutdownHelper helper = migrationShutdownHelper;
						// The first request binds ShutdownService and marks the helper bound; a
						// repeat request while bound calls requestShutdown instead of binding
						// again.
						if (!helper.bound) {
							Intent intent = new Intent(helper.context, ShutdownService.class);
							helper.context.bindService(intent, helper.connection, 1);
							helper.bound = true;
						}
						else {
							helper.requestShutdown();
						}
					}
					break;
				default:
					break;
			}
	}

	@Override
	public final void onServicesShutdown(boolean success) {
		if (success) {
			// On success the app's main process is killed before the migration task starts; if no
			// pid is found that process keeps running and the task still starts.
			int mainPid = getMainProcessId(this);
			if (mainPid != -1) Process.killProcess(mainPid);
			else
				(new Object[1])[0] = "Can't get main process id";
			// Any previous task is cancelled, so the new task replaces it.
			if (migrationTask != null) {
				migrationTask.cancel(true);
			}
			migrationTask = new MigrationTask(this, this);
			migrationTask.execute(new Void[0]);
		}
		else {
			(new Object[1])[0] = "Services shutdown failed";
			sendResult(null);
		}
	}

	private void sendResult(Uri resultData) {
		// MigrationManager learns of every outcome, even when no client is registered.
		MigrationManager.reportResult(this, resultData != null);
		if (clientMessenger != null) {
			// The reply is what=1 with arg1 0 and the URI as obj on success, or arg1 -1 with no
			// obj on failure.
			Message message = resultData == null ? Message.obtain(null, 1, -1, 0) : Message.obtain(null, 1, 0, 0, resultData);
			try {
				clientMessenger.send(message);
			}
			catch (RemoteException exception) {
				(new Object[1])[0] = "Migration client has died";
			}
		}
	}

	/**
	 * Scans the running processes for one other than the current process whose package list
	 * contains this app's package, and returns its pid. It returns -1 when none is found or when
	 * the process list cannot be read.
	 */
	private static int getMainProcessId(Context context) {
		List processes;
		try {
			processes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		}
		catch (Throwable ignored) {
			processes = null;
		}
		if (processes == null) return -1;
		String packageName = context.getPackageName();
		int myPid = Process.myPid();
		Iterator iterator = processes.iterator();
		do {
			if (!iterator.hasNext()) break;
			ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) iterator.next();
			if (runningAppProcessInfo.pid != myPid) {
				String pkgList[] = runningAppProcessInfo.pkgList;
				int count = pkgList.length;
				for (int index = 0; index < count; index++) {
					String pkg = pkgList[index];
					if (pkg.equals(packageName)) return runningAppProcessInfo.pid;
				}
			}
		} while (true);
		return -1;
	}
}

/*
 * Keeps one shared answer to whether a successor package is installed. The answer is worked out
 * from the package manager at start, then again on each package added or removed and on each
 * migration result broadcast, and every registered listener is then told. isMigrationNeeded reads
 * the stored migration state afresh on each call.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers whether users are to move to the successor app: required once a successor is
 * installed, needed until a migration succeeded. Listeners hear of installs, removals and results.
 */
public final class MigrationChecker {
	private static MigrationChecker instance;

	private final Context appContext;
	private final List listeners = new ArrayList();
	public boolean required;

	public static synchronized MigrationChecker getInstance(Context context) {
		if (instance == null) {
			instance = new MigrationChecker(context);
		}
		return instance;
	}

	private MigrationChecker(Context context) {
		appContext = context.getApplicationContext();
		// Set before the receiver is registered, so it holds a value before any broadcast arrives.
		required = isSuccessorInstalled();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any package change recomputes, not only the successor's, so removing the
				// successor makes this false again.
				required = isSuccessorInstalled();
				// Walks a copy, so a listener may add or remove listeners while it is being told.
				for (MigrationListener listener : new ArrayList<MigrationListener>(listeners)) {
					listener.onChanged();
				}
			}
		};
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addDataScheme("package");
		appContext.registerReceiver(receiver, packageFilter);
		MigrationManager.registerResultReceiver(appContext, receiver, new IntentFilter(MigrationManager.ACTION_RESULT));
	}

	private boolean isSuccessorInstalled() {
		PackageManager packageManager = appContext.getPackageManager();
		for (String packageName : MigrationPackages.PACKAGE_NAMES) {
			try {
				// Throws NameNotFoundException when the package is absent, so reaching the return
				// means it is installed; the first one found ends the search.
				packageManager.getApplicationInfo(packageName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}

	public final boolean isMigrationNeeded() {
		MigrationState state = MigrationManager.readState(appContext);
		// True for NOT_STARTED, IN_PROGRESS and FINISHED_FAIL, so a failed migration still counts
		// as needed.
		return state != MigrationState.MIGRATION_FINISHED_OK && state != MigrationState.MIGRATION_DONE;
	}

	public final void addListener(MigrationListener listener) {
		listeners.add(listener);
	}

	public final void removeListener(MigrationListener listener) {
		listeners.remove(listener);
	}
}

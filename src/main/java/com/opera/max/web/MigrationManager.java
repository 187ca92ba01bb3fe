package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Moves this app's data to the successor app: it opens the successor, which then fetches the data
 * through MigrationService. That service (in its own process) stores the result and broadcasts it
 * here; a success also ends this app's main process, so the stored result is what the next start
 * reads.
 */
public final class MigrationManager {
	static final String ACTION_RESULT = "com.opera.max.web.MIGRATION_RESULT";
	private static final String PREFS = "com.opera.boost.migration";
	private static MigrationManager instance;

	private final Context appContext;
	public MigrationState state;
	public final MigrationObservers observers = new MigrationObservers();

	/**
	 * The first call starts the migration unless a result is stored.
	 */
	public static synchronized MigrationManager getInstance(Context context) {
		if (instance == null) {
			instance = new MigrationManager(context);
		}
		return instance;
	}

	private MigrationManager(Context context) {
		appContext = context.getApplicationContext();
		// Starts from the stored result, so a finished migration, good or failed, is not started
		// again on the next launch.
		state = readState(appContext);
		registerResultReceiver(appContext, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra counts as a failure.
				setState(intent.getBooleanExtra("ok", false) ? MigrationState.MIGRATION_FINISHED_OK
						: MigrationState.MIGRATION_FINISHED_FAIL);
			}
		}, new IntentFilter(ACTION_RESULT));
		// Only reportResult writes the stored state, so every start without a stored result opens
		// the successor again.
		if (!state.isDone()) {
			start();
		}
	}

	static MigrationState readState(Context context) {
		try {
			// An unknown stored name falls back to not started instead of throwing.
			return MigrationState.valueOf(context.getSharedPreferences(PREFS, 0)
					.getString("state", MigrationState.MIGRATION_NOT_STARTED.name()));
		} catch (IllegalArgumentException e) {
			return MigrationState.MIGRATION_NOT_STARTED;
		}
	}

	/**
	 * Called by MigrationService with the outcome of an export.
	 */
	static void reportResult(Context context, boolean ok) {
		MigrationState result = ok ? MigrationState.MIGRATION_FINISHED_OK : MigrationState.MIGRATION_FINISHED_FAIL;
		// commit writes before returning, so the result is on disk before the broadcast goes out.
		context.getSharedPreferences(PREFS, 0).edit().putString("state", result.name()).commit();
		// setPackage keeps the broadcast inside this app.
		context.sendBroadcast(new Intent(ACTION_RESULT).setPackage(context.getPackageName()).putExtra("ok", ok));
	}

	/**
	 * The result comes from this app's other process only.
	 */
	static void registerResultReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			// The flag exists from API 33; not exported lets only this app's own broadcasts reach
			// the receiver.
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Opens the first installed successor; with none installed the migration fails at once.
	 */
	private void start() {
		PackageManager packageManager = appContext.getPackageManager();
		for (String packageName : MigrationPackages.PACKAGE_NAMES) {
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			if (intent != null) {
				// Set before the launch, so retry does not open a second one while this one runs.
				setState(MigrationState.MIGRATION_IN_PROGRESS);
				// Starting an activity from the application context needs NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(intent);
				return;
			}
		}
		setState(MigrationState.MIGRATION_FINISHED_FAIL);
	}

	final synchronized void setState(MigrationState newState) {
		// Observers hear only real changes; setting the same state again is dropped.
		if (state != newState) {
			state = newState;
			observers.notifyObservers();
		}
	}

	public final boolean isPending() {
		return state == MigrationState.MIGRATION_IN_PROGRESS;
	}

	public final void retry() {
		// Ignored while a migration is in progress; any stored result, even a success, is retried.
		if (!isPending()) {
			start();
		}
	}
}

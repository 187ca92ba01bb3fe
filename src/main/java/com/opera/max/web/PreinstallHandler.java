package com.opera.max.web;

import android.content.Context;

/**
 * Keeps the install channel (the referrer of a preinstalled or referred install) that goes into
 * the stats reports. Created by BoostUIService; the referrer receiver tells it about updates.
 */
public final class PreinstallHandler {
	private static PreinstallHandler instance;

	private final Context appContext;
	private String preinstallInfo;

	private PreinstallHandler(Context context) {
		// Only the application context is kept, so the singleton never holds on to an activity
		// passed in.
		this.appContext = context.getApplicationContext();
	}

	public static synchronized PreinstallHandler getInstance(Context context) {
		if (instance == null) {
			instance = new PreinstallHandler(context);
		}
		return instance;
	}

	/**
	 * The instance made by getInstance(Context), or null before that.
	 */
	public static synchronized PreinstallHandler getInstance() {
		return instance;
	}

	public final synchronized void onReferrerUpdated() {
		preinstallInfo = ReferrerReceiver.getReferrer(appContext);
	}

	public final synchronized String getPreinstallInfo() {
		// Null means not read yet, or released. If the receiver also gives null, every call reads
		// it again.
		if (preinstallInfo == null) {
			onReferrerUpdated();
		}
		return preinstallInfo;
	}

	/**
	 * Drops the cached value; it is read again when next needed.
	 */
	public final synchronized void release() {
		preinstallInfo = null;
	}
}

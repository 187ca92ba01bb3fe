package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.ui.v2.AppSavings;
import com.opera.max.ui.v2.AvgSavingsListener;
import com.opera.max.ui.v2.AvgSavingsPrefs;
import com.opera.max.ui.v2.AvgSavingsTask;

import java.util.List;

/**
 * Asks the server for the average savings of the installed apps (AvgSavingsTask) and keeps the
 * best ones in AvgSavingsPrefs, the way the first-run screen stores them. stop() drops a request
 * that has not answered yet.
 */
public final class SavingsScanner implements AvgSavingsListener {
	private final Context appContext;
	private final int maxApps;
	private AvgSavingsTask task;

	public SavingsScanner(Context context, int maxApps) {
		this.appContext = context.getApplicationContext();
		this.maxApps = maxApps;
		this.task = new AvgSavingsTask(appContext, this);
		this.task.execute();
	}

	@Override
	public final void onResult(int code, List result) {
		// The task has answered, so stop() has nothing left to cancel.
		task = null;
		// On a nonzero code or a missing list, the stored savings are left as they were.
		if (code == 0 && result != null) {
			SharedPreferences.Editor editor = AvgSavingsPrefs.getInstance(appContext).prefs.edit();
			// Old entries are dropped first, so apps missing from this reply keep no earlier
			// ratio.
			editor.clear();
			float maxRatio = 0.0f;
			// Only the first maxApps items are stored, in reply order. With maxApps of zero or
			// less none are stored and #max stays 0.
			for (int i = 0; i < result.size() && i < maxApps; i++) {
				AppSavings app = (AppSavings) result.get(i);
				editor.putFloat(app.packageName, app.savingsRatio);
				maxRatio = Math.max(maxRatio, app.savingsRatio);
			}
			editor.putBoolean("#saved", true);
			editor.putFloat("#max", maxRatio);
			editor.apply();
		}
	}

	public final void stop() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
}

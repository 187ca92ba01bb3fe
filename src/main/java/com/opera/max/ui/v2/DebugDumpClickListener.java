/*
 * Click handler that writes a heap dump of the app to external storage on a new thread, so the UI
 * thread does not block. DumpTask does the work and posts UI updates back through the view's
 * Handler.
 */
package com.opera.max.ui.v2;

import android.os.Environment;
import android.os.Handler;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DebugDumpClickListener implements View.OnClickListener {

	final BoostDebugActivity activity;

	private DebugDumpClickListener(BoostDebugActivity activity) {
		this.activity = activity;
	}

	DebugDumpClickListener(BoostDebugActivity activity, byte unused) {
		this(activity);
	}

	@Override
	public final void onClick(View v) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
		String date = dateFormat.format(new Date());
		// The name carries only the minute, so two clicks within the same minute produce the same
		// path.
		String path = String.format("%s/debug-dump-%s.hprof", Environment.getExternalStorageDirectory().getAbsolutePath(), date);
		Handler handler = v.getHandler();
		new Thread(new DumpTask(this, handler, v, path)).start();
	}
}

/*
 * Background job that writes the heap dump to path and reports back through the view's Handler. It
 * disables the view, toasts the saved path on success, and then re-enables the view.
 */
package com.opera.max.ui.v2;

import android.os.Debug;
import android.os.Handler;
import android.view.View;

import com.opera.max.R;

import java.io.IOException;

final class DumpTask implements Runnable {

	final DebugDumpClickListener owner;
	final Handler handler;
	final View view;
	final String path;

	DumpTask(DebugDumpClickListener owner, Handler handler, View view, String path) {
		this.owner = owner;
		this.handler = handler;
		this.view = view;
		this.path = path;
	}

	@Override
	public final void run() {
		handler.post(new DumpStartedRunnable(this));
		try {
			Debug.dumpHprofData(path);
			// The debug_dumped_to string is used as a format whose argument is the dump path.
			String msg = String.format(view.getResources().getString(R.string.debug_dumped_to), path);

			handler.post(new DumpDoneRunnable(this, msg));
		} catch (IOException e) {
			Object[] logArgs = new Object[1];
			logArgs[0] = "Failed to dump memory!";
			e.printStackTrace();
		}
		// Posted after the try block, so the view is re-enabled even when dumpHprofData throws an
		// IOException; in that case no toast is shown.
		handler.post(new DumpFinishedRunnable(this));
	}
}

/*
 * Shows the heap-dump result message as a short toast; DumpTask posts it through the view's
 * Handler.
 */
package com.opera.max.ui.v2;

import android.widget.Toast;

final class DumpDoneRunnable implements Runnable {

	final DumpTask task;
	final String message;

	DumpDoneRunnable(DumpTask task, String message) {
		this.task = task;
		this.message = message;
	}

	@Override
	public final void run() {
		Toast.makeText(this.task.view.getContext(), this.message, Toast.LENGTH_SHORT).show();
	}
}

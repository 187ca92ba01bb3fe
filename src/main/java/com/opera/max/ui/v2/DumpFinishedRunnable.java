/*
 * Re-enables the dump trigger view after DumpTask finishes, whether the dump succeeded or failed
 * with an IOException.
 */
package com.opera.max.ui.v2;

final class DumpFinishedRunnable implements Runnable {

	final DumpTask task;

	DumpFinishedRunnable(DumpTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		this.task.view.setEnabled(true);
	}
}

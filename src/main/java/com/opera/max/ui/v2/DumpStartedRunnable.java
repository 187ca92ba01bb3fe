/*
 * Disables the dump trigger view while DumpTask runs, until DumpFinishedRunnable turns it back on.
 */
package com.opera.max.ui.v2;

final class DumpStartedRunnable implements Runnable {

	final DumpTask task;

	DumpStartedRunnable(DumpTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		this.task.view.setEnabled(false);
	}
}

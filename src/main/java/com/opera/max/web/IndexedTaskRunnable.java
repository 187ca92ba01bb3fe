/*
 * Binds an IndexedTask to one fixed index, so the call process(index) can be posted as a Runnable.
 */
package com.opera.max.web;

final class IndexedTaskRunnable implements Runnable {

	final IndexedTask task;
	final int index;

	IndexedTaskRunnable(IndexedTask task2, int i) {
		this.task = task2;
		this.index = i;
	}

	@Override
	public final void run() {
		this.task.process(this.index);
	}

}

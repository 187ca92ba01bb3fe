/*
 * Runs tasks through a Handler bound to the constructing thread's Looper. Each task is the token
 * of its own post, so a new schedule replaces any queued run instead of adding one.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.SystemClock;

public abstract class Scheduler
{
	private final Handler handler;
	
	public Scheduler() {
		handler = new Handler();
	}
	
	public abstract void onTask(final TrafficTask task);
	
	final synchronized void schedule(final TrafficTask task) {
		// Removing first keeps at most one queued run per task.
		cancel(task);
		handler.postAtTime(new Runnable() {
			@Override
			public final void run() {
				onTask(task);
			}
		}, task	,SystemClock.uptimeMillis());
	}
	
	final synchronized void cancel(final TrafficTask task) {
		handler.removeCallbacksAndMessages(task);
	}
}

/*
 * One-shot timer that calls its TimeoutCallback when the end of a TimeRange is reached. While
 * running, it listens for TimeManager notifications and, on each one, reposts its Handler callback
 * from the range's current end, so clock changes move the deadline. Firing clears the callback and
 * stops the timer, so the timer fires at most once and any later start() does nothing.
 */
package com.opera.max.web;

import android.os.Handler;

import com.opera.max.util.TimeRange;

public final class TimeoutTimer {

	private static final boolean assertionsDisabled;

	static {
		assertionsDisabled = !TimeManager.class.desiredAssertionStatus();
	}

	private final Handler handler = new Handler();
	private final TimeRange clock;
	/**
	 * Registered with TimeManager while the timer runs. Each notification recomputes the delay,
	 * and the index passed in is not used.
	 */
	private final IndexedTask tickListener;
	private final Runnable timeoutRunnable = new Runnable() {

		@Override
		public final void run() {
			TimeoutTimer.this.fire();
		}

	}
	;
	/**
	 * Cleared when the timer fires; a null callback is what blocks any restart.
	 */
	private TimeoutCallback callback;
	private boolean running;

	public TimeoutTimer(TimeRange timeRange, TimeoutCallback callback2) {
		if (!assertionsDisabled && callback2 == null) {
			throw new AssertionError();
		} else {
			this.clock = timeRange;
			this.callback = callback2;
			this.tickListener = new IndexedTask() {

				@Override
				public final void process(int i) {
					TimeoutTimer.this.reschedule();
				}

			}
            ;
        }
    }

    /**
     * The callback is taken and cleared before stop() and invoked last, so a start() called from
     * inside the callback cannot re-arm the timer.
     */
    final synchronized void fire() {
        TimeoutCallback callback2 = this.callback;
        this.callback = null;
        this.stop();
        if (callback2 != null) {
            callback2.onTimeout();
        }
    }

    final synchronized void reschedule() {
        if (this.running) {
            long l = 0L;
            if (this.clock.isSet()) {
                // The delay is the end minus now, clamped at zero. An unset range keeps the delay
                // at zero and fires on the next loop. For example, an end 5000 ms ahead posts with
                // a 5000 ms delay, while an end already past posts at once.
                l = Math.max(0L, this.clock.getEnd() - TimeRange.now());
            }

            // An earlier post is removed first, so after a clock change only the new end counts.
            this.handler.removeCallbacks(this.timeoutRunnable);
            if (l <= 0L) {
                this.handler.post(this.timeoutRunnable);
            } else {
                this.handler.postDelayed(this.timeoutRunnable, l);
            }

        }
    }

    /**
     * Requires a callback that has not fired yet; the running flag makes a second start() do
     * nothing.
     */
    public final synchronized void start() {
        if (!this.running && this.callback != null) {
            this.running = true;
            TimeManager.getInstance().addListener(this.tickListener);
            this.reschedule();
        }
    }

    public final synchronized void stop() {
        if (this.running) {
            this.running = false;
            TimeManager.getInstance().removeListener(this.tickListener);
            this.handler.removeCallbacks(this.timeoutRunnable);
        }
    }

}

/*
 * A REACHED_CAPACITY result that carries the queue position and length. CapacityCheckTask sets the
 * package-private advanced flag after construction when the position has improved. toString
 * prints, for example, REACHED_CAPACITY 12/40.
 */
package com.opera.max;

import android.annotation.SuppressLint;

public final class QueueCapacityResult extends CapacityResult {
	private final int queuePosition;
	private final int queueLength;
	
	boolean advanced;

	QueueCapacityResult(int queuePosition, int queueLength) {
		super(CapacityResultCode.REACHED_CAPACITY);
		this.queuePosition = queuePosition;
		this.queueLength = queueLength;
	}

	public final int getQueuePosition() {
		return queuePosition;
	}

	public final int getQueueLength() {
		return queueLength;
	}
	
	public final boolean isAdvanced() {
		return advanced;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public final String toString() {
		return String.format("%s %d/%d", super.toString(), queuePosition, queueLength);
	}
}

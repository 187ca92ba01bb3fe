/*
 * Hook consulted by the checker service; answering false makes it post a notification.
 */
package com.opera.max;

public interface CapacityState {
	boolean isAllowed();
	boolean showQueue(QueueCapacityResult notifyTrigger);
}

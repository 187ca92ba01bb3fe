/*
 * Single-method callback that receives the outcome of one capacity check.
 */
package com.opera.max;

public interface CapacityCallback {
	void onResult(CapacityResult result);
}

/*
 * Single-method callback receiving an integer when a value changes.
 */
package com.opera.max.ui.v2.timeline;

public interface ValueListener {
	public abstract void onValueChanged(int value);
}

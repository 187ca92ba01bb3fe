/*
 * Single-method callback that ActionRunner calls when its task executes.
 */
package com.opera.max.web;

public interface ActionCallback {

	public void onAction();
}

/*
 * Pairs a RoamingListener with a Handler created on the registering thread, so RoamingMonitor
 * delivers each callback on that thread.
 */
package com.opera.max.web;

import android.os.Handler;

final class ListenerHolder {

	final Handler handler;
	RoamingListener listener;

	ListenerHolder(RoamingListener listener2) {
		this.handler = new Handler();
		this.listener = listener2;
	}

}

/*
 * Receives the active NetworkInfo when connectivity changes.
 */
package com.opera.max.web;

import android.net.NetworkInfo;

public interface NetworkChangeListener {
	void onNetworkChanged(NetworkInfo activeNetworkInfo);
}

/*
 * Task taking an integer index; its Handler is bound to the Looper of the thread that constructs
 * it.
 */
package com.opera.max.web;

import android.os.Handler;

public abstract class IndexedTask {

	final Handler handler = new Handler();

	public abstract void process(int index);
}

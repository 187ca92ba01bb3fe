/*
 * Keeps a boot counter in shared preferences, cached in a static field where -1 means it has not
 * been loaded yet.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConnectionStarter {	
	private static int bootNumber = -1;
	
	public static int getBootNumber(Context context) {
		if (bootNumber == -1) {
			initBootNumber(context);
		}
		return bootNumber;
	}
		
	public static void incrementBootNumber(Context context) {
		if (bootNumber == -1) {
			initBootNumber(context);
		}
		
		final SharedPreferences prefs = context.getSharedPreferences("com.opera.boost.bootinfo", 0);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		// E.g. a stored 4 becomes 5 in both the cache and storage; commit writes synchronously.
		prefsEditor.putInt("bootnumber", ++bootNumber);
		prefsEditor.commit();
	}
	
	private static void initBootNumber(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("com.opera.boost.bootinfo", 0);
		bootNumber = prefs.getInt("bootnumber", -1);
		// A missing key is stored as 0, so the first increment yields 1.
		if (bootNumber == -1) {
			bootNumber = 0;
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("bootnumber", bootNumber);
			prefsEditor.commit();
		}
	}
}

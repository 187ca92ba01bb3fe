/*
 * Reports the device as rooted as soon as any of the three listed packages is installed;
 * getApplicationInfo throwing NameNotFoundException means that package is absent.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class RootDetector {

	public static boolean isRooted(Context context) {
		String[] packages = new String[] { "eu.chainfire.supersu",
				"com.noshufou.android.su", "com.koushikdutta.superuser" };
		PackageManager pm = context.getPackageManager();
		for (String package1 : packages) {
			try {
				pm.getApplicationInfo(package1, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}
}

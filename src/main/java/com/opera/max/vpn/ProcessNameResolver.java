/*
 * Fills in missing process names for a parallel array of UIDs. Each UID is matched first against
 * running app processes, then against running services, and each list is fetched at most once per
 * call and only when needed. A name is used only if InteropBridge maps it back to the same UID. A
 * UID whose matches disagree on the name is left null.
 */
package com.opera.max.vpn;

import android.app.ActivityManager;
import android.content.Context;

import com.opera.max.interop.bridge.InteropBridge;
import com.opera.max.util.StringUtils;

import java.util.List;

public class ProcessNameResolver {

	private final ActivityManager activityManager;
	private final int ownUid;

	public ProcessNameResolver(Context context) {
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ownUid = context.getApplicationInfo().uid;
	}

	/**
	 * "com.app:remote" becomes "com.app", ":x" becomes null, and null or empty input returns null.
	 */
	private static String trimProcessName(String processName) {
		if (processName == null || processName.isEmpty()) {
			return null;
		}

		int colon = processName.indexOf(":");
		if (colon > 0) { // Ignore qualifiers
			processName = processName.substring(0, colon);
		} else if (colon == 0) {
			processName = null;
		}
		return processName;
	}

	public final void fillProcessNames(int[] uids, String[] processNames) {
		assert uids.length == processNames.length;

		// Arrays of different lengths or empty arrays are left untouched, even when assertions are
		// disabled.
		if (uids.length != processNames.length || uids.length == 0) {
			return;
		}

		List<ActivityManager.RunningAppProcessInfo> running = null;
		boolean runningInited = false;
		List<ActivityManager.RunningServiceInfo> services = null;
		boolean servicesInited = false;

		for (int i = 0; i < uids.length; i++) {
			// Entries that already have a name are kept as they are.
			if (processNames[i] != null && !processNames[i].isEmpty()) {
				continue;
			}

			int uid = uids[i];
			assert uid >= 0;
			// UID 0 and this app's own UID are never resolved.
			if (uid <= 0 || uid == ownUid) {
				continue;
			}

			// Get processes

			if (!runningInited) {
				running = activityManager.getRunningAppProcesses();
				runningInited = true;
			}

			boolean applied = false;
			if (running != null && !running.isEmpty()) {
				for (ActivityManager.RunningAppProcessInfo processInfo : running) {
					if (processInfo.uid == uid) {
						String processName = trimProcessName(processInfo.processName);
						if (processName != null) {
							// A null name skips this check, so a process with an unusable name can
							// still set the entry to null.
							if (InteropBridge.getUidForPackage(processName) != uid) { // Ignore invalid packages
								continue;
							}
						}

						// The first match sets the name. A later different one, such as "a" then
						// "b" for a shared UID, clears it and stops the scan. applied stays true,
						// so services are not tried.
						if (!applied) {
							processNames[i] = processName;
							applied = true;
						} else if (!StringUtils.areEqual(processNames[i], processName)) {
							processNames[i] = null;
							break;
						}
					}
				}
			}

			// Get services

			if (applied) {
				continue;
			}

			if (!servicesInited) {
				// Integer.MAX_VALUE asks for every running service.
				services = activityManager.getRunningServices(Integer.MAX_VALUE);
				servicesInited = true;
			}

			if (services != null && !services.isEmpty()) {
				for (ActivityManager.RunningServiceInfo processInfo : services) {
					if (processInfo.uid == uid) {
						String processName = trimProcessName(processInfo.process);
						if (processName != null) {
							if (InteropBridge.getUidForPackage(processName) != uid) { // Ignore invalid packages
								continue;
							}
						}

						if (!applied) {
							processNames[i] = processName;
							applied = true;
						} else if (!StringUtils.areEqual(processNames[i], processName)) {
							processNames[i] = null;
							break;
						}
					}
				}
			}
		}
	}

}

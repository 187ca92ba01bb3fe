/*
 * Starts a separate process through NativeVPN and hands it a feedback page address plus a chosen
 * browser activity. The page address carries the device model, platform release, app version and
 * SIM operator as query parameters. sendFeedback() kills the process started by an earlier call,
 * builds the address, picks a browser activity, and starts the process on a worker thread that
 * records the returned pid. Retries are posted on a static Handler when no browser is found, or
 * when the SIM operator is not yet readable before the first launch.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.opera.max.util.StringUtils;
import com.opera.max.vpn.NativeVPN;

import java.util.List;

public class UninstallFeedback {

	/**
	 * Set once a launch has been started. After that, a missing SIM operator no longer schedules a
	 * retry, and the next call kills the recorded process.
	 */
	private static boolean feedbackStarted;
    /**
     * Pid of the started process, or -1 until the worker thread records one.
     */
    private static volatile int pid = -1;

    private static synchronized int getPid() {
        return pid;
    }

    private static String getVersionName(Context context, String packageName) {
        String result = null;

        try {
            result = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return result;
    }
	
	/**
	 * Created when the class is loaded, so it posts to the Looper of the thread that first uses
	 * the class.
	 */
	private static Handler handler = new Handler();

    private static synchronized void setPid(int pid) {
        UninstallFeedback.pid = pid;
    }

    // retries after 15 minutes
    private static void scheduleRetry(final Context context) {
         handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                UninstallFeedback.sendFeedback(context);
            }
        }
        , 900000L);
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time.
     */
    public static synchronized void sendFeedback(Context context) {
        int pid_int = getPid();
        // The pid may still be -1 if the worker thread has not recorded it yet; in that case
        // nothing is killed.
        if(feedbackStarted && pid_int != -1) {
            android.os.Process.killProcess(pid_int);
        }

        final String pname_var = context.getPackageName();
        String manCodeName_var = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND;
        String vcode_var = getVersionName(context, pname_var);
        TelephonyManager var_tmgr = (TelephonyManager)context.getSystemService("phone");
        String simOperator_var = null;
       
        boolean var_scheduledRetry = false;
        // The operator is read only in this SIM state; otherwise it stays null.
        if(var_tmgr.getSimState() == 5) {
            simOperator_var = var_tmgr.getSimOperator();
        }


        // Before the first launch, an unreadable operator schedules a retry but still allows a
        // launch now, because the retry flag also satisfies the launch check below.
        if(!feedbackStarted && simOperator_var == null) {
            scheduleRetry(context);
            var_scheduledRetry = true;
        }

        
        String platformVer_var = Build.VERSION.RELEASE;
        Uri.Builder builder_var = Uri.parse("https://feedback.example/wizard/app-uninstall").buildUpon().appendQueryParameter("platform_ver", platformVer_var).appendQueryParameter("device_name", manCodeName_var);
        // Parameters are added only when known: build when the version name was found, and mcc
        // when the operator was read.
        if(vcode_var != null) {
            builder_var.appendQueryParameter("build", vcode_var);
        }

        if(simOperator_var != null) {
            builder_var.appendQueryParameter("mcc", simOperator_var);
        }

        final String url_var = builder_var.build().toString();
        // findBrowser() returns an empty string when no activity handles the address.
        final String browser = findBrowser(context, url_var);
        final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        if(!StringUtils.isEmpty(browser) || var_scheduledRetry) {
            (new Thread() {
                @Override
                public final void run() {
                    // The process is started off the calling thread. Its pid is stored when the
                    // native call returns, which may happen after sendFeedback() has returned.
                    UninstallFeedback.setPid(NativeVPN.tryStartFeedbackProcess(nativeLibraryDir, pname_var, browser, Build.VERSION.SDK_INT >= 17, url_var));
                }
            }).start();
            feedbackStarted = true;
        } else {
            // Without a browser, and with no retry already scheduled, nothing is launched and the
            // whole call is repeated later.
            scheduleRetry(context);
        }

    }

    /**
     * Returns the activity that will open the address, as "package/activity". The stock browser
     * activity takes priority, then Chrome, then the first resolved match, and otherwise an empty
     * string. When several activities of one kind match, the last one seen is kept.
     */
    private static String findBrowser(Context context, String url) {
        assert context != null && url != null;

        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 65536);
        assert activities != null;

        String androidBrowser = null;
        String chrome = null;

        for (ResolveInfo resolveInfo : activities) {
			if ("com.android.browser.BrowserActivity".equals(
					resolveInfo.activityInfo.name)
					&& resolveInfo.activityInfo.packageName != null) {
				androidBrowser = (new StringBuilder())
						.append(resolveInfo.activityInfo.packageName)
						.append("/")
						.append(resolveInfo.activityInfo.name)
						.toString();
			}

			if ("com.android.chrome".equals(resolveInfo.activityInfo.packageName) && resolveInfo.activityInfo.name != null) {
				chrome = (new StringBuilder()).append(resolveInfo.activityInfo.packageName).append("/").append(resolveInfo.activityInfo.name).toString();
			}
		}

        String result = "";
        if(androidBrowser != null) {
            result = androidBrowser;
        } else if(chrome != null) {
            result = chrome;
        } else if(activities.size() > 0) {
            ResolveInfo first = activities.get(0);
            result = first.activityInfo.packageName + "/" + first.activityInfo.name;
        }

        return result;
    }
}

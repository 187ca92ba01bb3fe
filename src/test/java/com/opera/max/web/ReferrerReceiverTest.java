/*
 * Sends an install-referrer broadcast carrying a percent-encoded referrer and checks that the
 * decoded value is kept in the "com.opera.max.referrer" preferences and returned by
 * PreinstallHandler.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    @Test
    public void theInstallReferrerIsKeptAndReachesThePreinstallInfoOfTheReports() {
        Application app = RuntimeEnvironment.getApplication();
        // nanoTime makes the value unique to this run, so a referrer kept by an earlier test
        // cannot satisfy the assertions.
        String referrer = "utm_source=partner&utm_medium=" + System.nanoTime();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer.replace("=", "%3D").replace("&", "%26")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(referrer, app.getSharedPreferences("com.opera.max.referrer", 0).getString("referrer", null));
        assertEquals(referrer, PreinstallHandler.getInstance().getPreinstallInfo());
    }
}

/*
 * Runs the app's main-thread start-up, records some traffic for the app's own package, then opens
 * FeedbackExperienceActivity and waits until its device-information checkbox shows. It then reads
 * the diagnostics file in the cache directory, decodes it with AppHost.decrypt, and checks the
 * header, the client id and cluster, a total row and a row for this package, and three section
 * titles.
 */
package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.FeedbackExperienceActivity;
import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebTrafficManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** The feedback screen collects the diagnostics dump and offers it once it is written. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTaskTest {
    @Test
    public void feedbackScreenWritesTheEncryptedDumpThenOffersIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the app's start has set up on the main thread before any screen opens.
        BoostConfig.init(app);
        VpnStateManager.getInstance(app);
        AppHost.networkChanged(app, ConnectivityManager.TYPE_MOBILE);
        // The nonzero amounts recorded here are what let the total and per-package patterns below
        // find a nonzero field.
        WebTrafficManager.getOrCreate(app).recordCurrentAppUsage(app.getPackageName(), 4000, 300);

        FeedbackExperienceActivity screen = Robolectric.buildActivity(FeedbackExperienceActivity.class).setup().get();
        View deviceInfo = screen.findViewById(R.id.v2_feedback_experience_device_information_checkbox);
        // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each time
        // so posted results reach the screen. The assertion after the loop fails if the checkbox
        // never shows.
        for (int i = 0; i < 200 && deviceInfo.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, deviceInfo.getVisibility());

        File dump = new File(app.getCacheDir(), "diagnostics");
        String text = AppHost.decrypt(Files.readAllBytes(dump.toPath()));
        // The dump must begin with the max section header, whose first field is the version.
        assertTrue(text.startsWith("\n### max ###\nversion;"));
        assertTrue(text.contains("\nid;" + BoostConfig.getInstance().clientId + "\n"));
        assertTrue(text.contains("\ncluster;" + BoostConfig.getInstance().server.getClusterName() + "\n"));
        // A row with an empty first field, "total", four numbers (the second nonzero) and a
        // percentage.
        assertTrue(Pattern.compile("\n;total;\\d+;[1-9]\\d*;\\d+;\\d+;\\d+%\n").matcher(text).find());
        // The same shape for this package, led by a number. Pattern.quote keeps the dots in the
        // package name literal.
        assertTrue(Pattern.compile("\n\\d+;" + Pattern.quote(app.getPackageName()) + ";\\d+;[1-9]\\d*;\\d+;\\d+;\\d+%\n")
                .matcher(text).find());
        assertTrue(text.contains("\n### system ###\n"));
        assertTrue(text.contains("\n### interfaces ###\n"));
        assertTrue(text.contains("\n### /proc/net/udp6 ###\n"));
    }
}

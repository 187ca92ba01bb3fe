/*
 * Checks how AppSettings reports changes to a NoOpSettingListener subclass. Changes made through
 * SettingsHelper or AppSettings arrive only once the main looper runs, and writing the value
 * already stored sends nothing. Several changes to one key before delivery arrive as one call
 * carrying the value at delivery time, and a removed listener gets nothing still pending. The test
 * reads the current values first and puts them back in finally, so later tests see the settings as
 * they were.
 */
package com.opera.max.ui.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Test
    public void aChangedSettingIsToldToItsListeners() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        // Each callback appends "KEY=value", so the number and order of calls compare as one
        // string, such as "[CLIENT_DISCONNECTED=true, VIDEO_QUALITY=3]".
        final List<String> told = new ArrayList<String>();
        SettingListener listener = new NoOpSettingListener() {
            @Override
            public void onOptionChanged(SettingKey key, boolean value) {
                told.add(key + "=" + value);
            }

            @Override
            public void onIntOptionChanged(IntSettingKey key, int value) {
                told.add(key + "=" + value);
            }
        };
        // Flipping the stored value, instead of writing a fixed one, makes the write a real change
        // whatever was stored before.
        boolean disconnected = SettingsHelper.getOption(app, SettingKey.CLIENT_DISCONNECTED);
        int quality = settings.getIntOption(IntSettingKey.VIDEO_QUALITY);
        settings.addListener(listener);
        try {
            SettingsHelper.setClientDisconnected(app, !disconnected);
            settings.setIntOption(IntSettingKey.VIDEO_QUALITY, quality + 1);
            // Deliveries wait on the main looper, and idling it runs them. The expected string
            // lists them in the order the changes were made.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[CLIENT_DISCONNECTED=" + !disconnected + ", VIDEO_QUALITY=" + (quality + 1) + "]", told.toString());
            // A value written through SettingsHelper is also read back through
            // AppSettings.getOption.
            assertEquals(!disconnected, settings.getOption(SettingKey.CLIENT_DISCONNECTED));

            // The same value again is no change; changes before delivery come as one, with the
            // value then.
            told.clear();
            // This writes the value already stored, so no call is expected for
            // CLIENT_DISCONNECTED.
            SettingsHelper.setClientDisconnected(app, !disconnected);
            settings.setOption(SettingKey.SHOW_WIFI_TRAFFIC, !settings.getOption(SettingKey.SHOW_WIFI_TRAFFIC));
            // Two flips leave SHOW_WIFI_TRAFFIC at its starting value, yet one call is still
            // expected, carrying the value read now.
            settings.setOption(SettingKey.SHOW_WIFI_TRAFFIC, !settings.getOption(SettingKey.SHOW_WIFI_TRAFFIC));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[SHOW_WIFI_TRAFFIC=" + settings.getOption(SettingKey.SHOW_WIFI_TRAFFIC) + "]", told.toString());

            // A removed listener hears nothing more, not even a change already on its way.
            told.clear();
            // This change is queued before the removal and must still not arrive.
            SettingsHelper.setClientDisconnected(app, disconnected);
            settings.removeListener(listener);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(told.isEmpty());
        } finally {
            // Runs even when an assertion fails. The listener may already be removed here, and
            // both settings go back to the values read at the start.
            settings.removeListener(listener);
            SettingsHelper.setClientDisconnected(app, disconnected);
            settings.setIntOption(IntSettingKey.VIDEO_QUALITY, quality);
        }
    }
}

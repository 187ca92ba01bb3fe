/*
 * Checks two reminders through Robolectric shadows. The first test arms the data reminder with a
 * boot broadcast while VPN approval is missing, then feeds it traffic records and counts toasts.
 * The second test drives ChargeUpManager's charge time down to low and then to zero. It checks
 * when the low-savings overlay or dialog appears, using keyguard state and fired alarms. Both
 * tests change shared settings and singletons, so each ends by putting back the values it changed.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/**
 * The data reminder armed at boot when the approval was lost, and the low-savings reminder that
 * follows the savings pass.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Builds a home-network cellular record with id 42 that puts megabytes << 20 bytes in both
     * sixth and seventh arguments, so 3 gives 3,145,728.
     */
    static TrafficRecord mobile(boolean appInFront, int megabytes) {
        return new TrafficRecord(42, CarrierType.CARRIER_CELLULAR, RoamingState.ROAMING_HOME, appInFront, 0, megabytes << 20, megabytes << 20, 0);
    }

    @Test
    public void aBootWithoutApprovalArmsTheDataReminderForTwoMegabytesOfMobileDataInFront() {
        Application app = RuntimeEnvironment.getApplication();
        DataReminder reminder = DataReminder.getInstance(app);
        // Starts from a stopped reminder, so the 3 MB record below can only toast if something has
        // already armed it.
        reminder.stop(); // the main screen was opened
        // A non-null prepare result means VPN approval must be asked for again.
        ShadowVpnService.setPrepareResult(new Intent()); // the approval is gone after the reboot
        SettingsHelper.enableAutoStart(app);
        SettingsHelper.setClientDisconnected(app, false);
        AppSettings.getInstance(app).dontShowVpnApprovalOnReboot.setValue(true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        reminder.onRecord(mobile(true, 3));
        ChargeUpTest.idle();
        assertEquals(0, ShadowToast.shownToastCount()); // not armed yet

        // Only this boot broadcast arms the reminder, and it also sets the CLIENT_DISCONNECTED
        // option checked next.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ChargeUpTest.idle();
        assertTrue(SettingsHelper.getOption(app, com.opera.max.ui.v2.SettingKey.CLIENT_DISCONNECTED));
        reminder.onRecord(new TrafficRecord(42, CarrierType.CARRIER_WIFI, RoamingState.ROAMING_HOME, true, 0, 3 << 20, 3 << 20, 0));
        reminder.onRecord(mobile(false, 3));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        // Of all records since the boot, only these counted megabytes are in-front mobile data, so
        // the running total is 1 MB here.
        reminder.onRecord(mobile(true, 1));
        ChargeUpTest.idle();
        assertEquals(0, ShadowToast.shownToastCount()); // Wi-Fi and background data do not count
        // The second in-front megabyte reaches the 2 MB threshold, and exactly one toast appears.
        reminder.onRecord(mobile(true, 1));
        ChargeUpTest.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.v2_toast_text);
        assertEquals(app.getString(R.string.v2_vpn_reminder_generic), text.getText().toString());
        // Another 1 MB after the toast, then six hours and a restored approval, still leave the
        // count at one.
        reminder.onRecord(mobile(true, 1));
        ShadowSystemClock.advanceBy(Duration.ofHours(6));
        ShadowVpnService.setPrepareResult(null); // approved meanwhile
        reminder.onRecord(mobile(true, 1));
        ChargeUpTest.idle();
        assertEquals(1, ShadowToast.shownToastCount());

        reminder.stop(); // as the main screen does when it opens
        SettingsHelper.setClientDisconnected(app, false);
        AppSettings.getInstance(app).dontShowVpnApprovalOnReboot.setValue(false);
    }

    @Test
    public void lowSavingsShowTheOverlayWhenTheUserIsBackAndTheDialogWhenOut() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses a mobile network and a connected client so the charge changes below can produce
        // reminders.
        SettingsHelper.setClientDisconnected(app, false);
        ChargeUpTest.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        LowSavingsReminderControl control = LowSavingsReminderControl.getInstance(app); // as BoostUIService.onCreate
        ChargeUpManager charge = control.chargeManager;
        // Starts from a full week of charge and clears the overlay, so later checks see only
        // reminders caused by this test.
        charge.setChargeTime(ChargeUpTest.WEEK, false);
        ChargeUpTest.idle();
        control.overlayManager.clear();
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        // Two hours of charge counts as low, and lowFrom marks when that began for the alarm times
        // below.
        charge.setChargeTime(2 * 3600000L, false);
        long lowFrom = SystemClock.elapsedRealtime();
        ChargeUpTest.idle();
        assertFalse(control.overlayManager.showing); // locked

        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        // The overlay held back while the device was locked appears once the user is present.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ChargeUpTest.idle();
        assertTrue(control.overlayManager.showing);
        TextView message = control.overlayManager.currentView.findViewById(R.id.v2_app_pass_message);
        assertEquals(app.getString(R.string.v2_app_passes_app_pass_low_on_savings), message.getText().toString());
        control.overlayManager.clear();

        // 110 minutes after lowFrom leaves 120 − 110 = 10 minutes of charge, the time of the next
        // toast.
        ChargeUpTest.fireAlarm(app, control.appContext, LowSavingsReminderControl$NextToastShowtimeReceiver.class,
                lowFrom + 110 * 60000L, lowFrom + 110 * 60000L); // ten minutes left: the next toast
        assertTrue(control.overlayManager.showing);
        control.overlayManager.clear();

        long outFrom = SystemClock.elapsedRealtime();
        // Zero charge starts the out-of-charge dialog instead of the overlay.
        charge.setChargeTime(0, false);
        ChargeUpTest.idle();
        assertTrue(ChargeUpTest.dialogStarted(control.appContext));
        ChargeUpTest.fireAlarm(app, control.appContext, LowSavingsReminderControl$OutOfChargeReminderRenewalReceiver.class,
                outFrom + 3 * 3600000L, SystemClock.elapsedRealtime() + 3 * 3600000L);
        assertTrue(ChargeUpTest.dialogStarted(control.appContext));
        assertFalse(control.overlayManager.showing);
        // Each fired renewal schedules the next one three hours after the current clock, so this
        // time is recomputed before firing again.
        long renewed = SystemClock.elapsedRealtime() + 3 * 3600000L; // each renewal sets the next
        ChargeUpTest.fireAlarm(app, control.appContext, LowSavingsReminderControl$OutOfChargeReminderRenewalReceiver.class, renewed, renewed);

        // Puts back a full charge so state shared with later tests is no longer low.
        charge.setChargeTime(ChargeUpTest.WEEK, false);
        ChargeUpTest.idle();
    }
}

/*
 * Checks the savings pass that `ChargeUpManager` keeps. A charge counts down on the elapsed-time
 * clock, and each change of level is passed to the listeners and to the network-state limit that
 * `WebTrafficManager` records. `ChargeUpDialogControl` then opens the out-of-charge dialog only on
 * mobile data with the screen unlocked, and holds it back for three hours after the user dismisses
 * it. The helpers drive Robolectric's shadows: they move the elapsed clock, send the broadcasts
 * the system would send, and drain the main looper so receivers and posted callbacks have run
 * before anything is asserted.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.OutOfChargeDialogActivity;
import com.opera.max.ui.v2.SettingsHelper;
import com.opera.max.util.TimeRange;
import com.opera.max.vpn.VpnClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The savings pass: a week counts down on the elapsed-time clock, each change of level reaches the
 * listeners and the stored network states, and running out opens the out-of-charge dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeUpTest {
    /**
     * Length of a full charge-up, taken from `AppSettings`; the threshold test also relies on it
     * lying in the HIGH level, since its distance to the level floor is `WEEK` minus the medium
     * threshold.
     */
    static final long WEEK = AppSettings.getWeekMillis();

    static void idle() {
        // Runs every task queued on the main looper; without it the broadcasts sent just before
        // would not have reached their receivers when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the alarm set by the manager does once its time has come. */
    static void alarmAfter(Application app, long millis) {
        // The clock moves before the broadcast, so the manager handles the update at the later
        // elapsed time, as it would when a real alarm goes off.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // Targets the receiver class directly, so no scheduled alarm has to exist; `fireAlarm` is
        // the variant that first checks the alarm was set.
        app.sendBroadcast(new Intent(app, ChargeUpManager.ChargeUpStateUpdateReceiver.class));
        idle();
    }

    static void setNetwork(Application app, int type) {
        // Setting the shadow only changes what later queries return; the `CONNECTIVITY_ACTION`
        // broadcast below is what makes the app's receivers react.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(TrafficStoreTest.network(type));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Checks that the owner's alarm manager holds the alarm, due in the given window, then lets its time come. */
    static void fireAlarm(Application app, Context owner, Class receiver, long earliest, long latest) {
        // Looks in the owner's alarm manager rather than the application's, since the control may
        // hold a context other than `app`.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) owner.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The saved intent is the one the code put in the pending intent, so sending it is
            // what firing the alarm would deliver.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // A window is used because the exact trigger time depends on when, between two clock
            // readings, the alarm was set; the receiver class has to match too.
            if (alarm.getTriggerAtMs() >= earliest && alarm.getTriggerAtMs() <= latest && intent.getComponent().getClassName().equals(receiver.getName())) {
                // Advances by exactly trigger minus now, so the receiver runs with
                // `elapsedRealtime` equal to the alarm's trigger time.
                ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()));
                app.sendBroadcast(intent);
                idle();
                // Only the first matching alarm is fired.
                return;
            }
        }
        fail("no alarm for " + receiver.getName());
    }

    /** Whether the control whose context this is (maybe from an earlier test) opened the dialog. */
    static boolean dialogStarted(Context context) {
        boolean started = false;
        // Does not stop at the first match; it keeps calling the helper until it returns null, and
        // any one of the returned intents being the dialog counts.
        for (Intent intent; (intent = VpnClientTest.startedActivity(context)) != null; )
            started |= intent.getComponent().getClassName().equals(OutOfChargeDialogActivity.class.getName());
        return started;
    }

    @Test
    public void aWeekPassCountsDownThroughNormalCriticalExpiredAndTellsListeners() {
        Application app = RuntimeEnvironment.getApplication();
        // The manager and traffic manager are singletons, so the state they hold can carry over
        // between tests unless each test restores it, as the ends of these tests do.
        ChargeUpManager charge = ChargeUpManager.getInstance(app);
        WebTrafficManager traffic = WebTrafficManager.getOrCreate(app);
        final int[] told = {0};
        ChargeUpListener listener = new ChargeUpListener() {
            @Override
            public void onChargeStateChanged() {
                told[0]++;
            }
        };
        charge.addListener(listener);
        // Setting a new charge tells the listener at once, so the count is 1 before any alarm
        // fires.
        charge.setChargeTime(WEEK, false); // what the charge-up button does
        idle();
        assertEquals(1, told[0]);
        assertEquals(ChargeUpNotifier.NORMAL, traffic.getNetworkState().getState().limit);

        // Advancing by `WEEK` minus 423360000 plus 1 leaves 423359999 ms of charge, which the
        // assert below places in MEDIUM; the limit stays NORMAL because HIGH and MEDIUM both map
        // to NORMAL.
        alarmAfter(app, WEEK - 423360000L + 1); // HIGH to MEDIUM: still normal
        assertEquals(2, told[0]);
        assertEquals(ChargeLevel.MEDIUM, ChargeLevel.levelFromMillis(charge.getRemainingTime()));
        assertEquals(ChargeUpNotifier.NORMAL, traffic.getNetworkState().getState().limit);
        // A further 338688000 ms leaves 84671999 ms, one below 84672000, which reaches the
        // CRITICAL limit.
        alarmAfter(app, 423360000L - 84672000L);
        assertEquals(3, told[0]);
        assertEquals(ChargeUpNotifier.CRITICAL, traffic.getNetworkState().getState().limit);
        // This step goes 1 ms past the end of the charge, yet the remaining time reads 0, not
        // negative.
        alarmAfter(app, 84672000L);
        assertEquals(4, told[0]);
        assertEquals(0, charge.getRemainingTime());
        assertEquals(ChargeUpNotifier.EXPIRED, traffic.getNetworkState().getState().limit);
        // An alarm that finds the level unchanged neither notifies nor, as the history checks
        // below show, records another state.
        alarmAfter(app, 3600000L); // no change of level: nobody is told
        assertEquals(4, told[0]);

        List states = new ArrayList();
        // Exports today's usage together with the network states recorded along it, in order, into
        // `states`.
        traffic.requestTotalUsage(TimeRange.today(), null, null).exportTo(new HashMap(), states);
        NetworkState last = (NetworkState) states.get(states.size() - 1);
        NetworkState before = (NetworkState) states.get(states.size() - 2);
        assertEquals(ChargeUpNotifier.EXPIRED, last.limit);
        // Had the extra alarm at hour's end stored a second EXPIRED state, `before` would be
        // EXPIRED as well, so this also checks that no duplicate was recorded.
        assertEquals(ChargeUpNotifier.CRITICAL, before.limit);

        // Recharging from expired notifies once more and brings the limit back to NORMAL.
        charge.setChargeTime(WEEK, false);
        idle();
        assertEquals(5, told[0]);
        assertEquals(ChargeUpNotifier.NORMAL, traffic.getNetworkState().getState().limit);
        charge.removeListener(listener);
    }

    @Test
    public void chargeLevelThresholds() {
        // The medium threshold itself is MEDIUM; only 1 ms above it is HIGH, so each level
        // includes its lower bound.
        assertEquals(ChargeLevel.HIGH, ChargeLevel.levelFromMillis(AppSettings.getMediumTimeLeft() + 1));
        assertEquals(ChargeLevel.MEDIUM, ChargeLevel.levelFromMillis(AppSettings.getMediumTimeLeft()));
        assertEquals(ChargeLevel.MEDIUM, ChargeLevel.levelFromMillis(AppSettings.getLowTimeLeft() + 1));
        assertEquals(ChargeLevel.LOW, ChargeLevel.levelFromMillis(AppSettings.getLowTimeLeft()));
        assertEquals(ChargeLevel.LOW, ChargeLevel.levelFromMillis(1));
        // Zero and negative times are both out of charge; only a positive time is LOW or higher.
        assertEquals(ChargeLevel.OUT_OF_CHARGE, ChargeLevel.levelFromMillis(0));
        assertEquals(ChargeLevel.OUT_OF_CHARGE, ChargeLevel.levelFromMillis(-5));
        // The alarm is set for the floor of the level the time falls in.
        assertEquals(WEEK - AppSettings.getMediumTimeLeft(), ChargeLevel.millisAboveLevelFloor(WEEK));
        // Low threshold plus 1000 ms lies in MEDIUM, whose floor is the low threshold, so 1000 ms
        // remain above it; 1000 ms alone lies in LOW, whose floor is 0.
        assertEquals(1000, ChargeLevel.millisAboveLevelFloor(AppSettings.getLowTimeLeft() + 1000));
        assertEquals(1000, ChargeLevel.millisAboveLevelFloor(1000));
        // A time already out of charge has nothing above its floor, so the result is 0, not
        // negative.
        assertEquals(0, ChargeLevel.millisAboveLevelFloor(-1));
        assertEquals(ChargeUpNotifier.NORMAL, ChargeUpNotifier.forLevel(ChargeLevel.HIGH));
        assertEquals(ChargeUpNotifier.NORMAL, ChargeUpNotifier.forLevel(ChargeLevel.MEDIUM));
        assertEquals(ChargeUpNotifier.CRITICAL, ChargeUpNotifier.forLevel(ChargeLevel.LOW));
        assertEquals(ChargeUpNotifier.EXPIRED, ChargeUpNotifier.forLevel(ChargeLevel.OUT_OF_CHARGE));
    }

    @Test
    public void runningOutOpensTheDialogOnMobileDataAndRemindsThreeHoursAfterItIsDismissed() {
        Application app = RuntimeEnvironment.getApplication();
        // The dialog checks below expect the client to count as connected.
        SettingsHelper.setClientDisconnected(app, false);
        ChargeUpDialogControl control = ChargeUpDialogControl.getInstance(app); // as BoostUIService.onCreate
        // The control only sees charge changes through this listener, registered the way the
        // service does it.
        control.chargeUpManager.addListener(control);
        control.chargeUpManager.setChargeTime(WEEK, false);
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        // Charge set to zero on wifi; the control must defer the dialog rather than drop it, since
        // it appears later without another charge change.
        control.chargeUpManager.setChargeTime(0, false);
        idle();
        assertTrue(!dialogStarted(control.appContext)); // no mobile data: it waits for the network

        // Restricted input mode is how the shadow keyguard reports a locked screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        assertTrue(!dialogStarted(control.appContext)); // locked
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        // Unlocking is signalled by `ACTION_USER_PRESENT`; with mobile data and no charge left,
        // this is what finally opens the dialog.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(dialogStarted(control.appContext));
        ActivityController<OutOfChargeDialogActivity> dialog = Robolectric.buildActivity(OutOfChargeDialogActivity.class).setup();
        dialog.get().findViewById(R.id.v2_out_of_charge_dialog_left_button).performClick(); // not now
        // The reminder time is saved somewhere during the dismissal, so the clock is read before
        // and after it to bound the alarm's trigger time.
        long dismissing = SystemClock.elapsedRealtime();
        dialog.pause().stop().destroy();
        long dismissed = SystemClock.elapsedRealtime();

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // Another unlock soon after dismissal must not reopen the dialog; only the reminder alarm
        // may.
        assertTrue(!dialogStarted(control.appContext)); // reminded less than three hours ago
        // Expects the remind alarm three hours after the dismissal, within the two clock readings
        // taken around it.
        fireAlarm(app, control.appContext, ChargeUpDialogControl.RemindReceiver.class, dismissing + 3 * 3600000L, dismissed + 3 * 3600000L);
        assertTrue(dialogStarted(control.appContext));

        control.chargeUpManager.setChargeTime(WEEK, false);
        idle();
        control.chargeUpManager.removeListener(control); // as BoostUIService.onDestroy
        control.unregisterNetworkListener();
        control.cancelReminder();
        // After recharging and unregistering, no activity start is left queued on the application.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void runningOutOnMobileDataOpensOneDialogThoughBothControlsAskForIt() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHelper.setClientDisconnected(app, false);
        // Mobile data is connected before either control exists, so running out needs no network
        // change to open the dialog.
        setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        ChargeUpDialogControl control = ChargeUpDialogControl.getInstance(app); // as BoostUIService.onCreate
        control.chargeUpManager.addListener(control);
        // This second control can ask for the same dialog when the charge runs out.
        LowSavingsReminderControl reminders = LowSavingsReminderControl.getInstance(app);
        control.chargeUpManager.setChargeTime(WEEK, false);
        idle();
        control.chargeUpManager.setChargeTime(0, false);
        idle();

        // The system opens each dialog asked for, in turn.
        int asked = 0;
        List<ActivityController<OutOfChargeDialogActivity>> shown = new ArrayList<ActivityController<OutOfChargeDialogActivity>>();
        // The set drops the second context when both controls hold the same one, keeping the
        // order, so each context is read only once.
        for (Context context : new LinkedHashSet<Context>(Arrays.asList(control.appContext, reminders.appContext))) {
            for (Intent intent; (intent = VpnClientTest.startedActivity(context)) != null; ) {
                if (intent.getComponent().getClassName().equals(OutOfChargeDialogActivity.class.getName())) {
                    asked++;
                    ActivityController<OutOfChargeDialogActivity> dialog = Robolectric.buildActivity(OutOfChargeDialogActivity.class, intent).create();
                    // A dialog that finishes itself during create is counted as asked for but not
                    // shown.
                    if (!dialog.get().isFinishing()) {
                        shown.add(dialog.start().resume());
                    }
                }
            }
        }
        // More than one request but a single shown dialog means the later dialog declines to show
        // while one is already up.
        assertTrue(asked > 1);
        assertEquals(1, shown.size());

        // Dismissing with the left button and destroying the activity leaves no dialog open for
        // later tests.
        shown.get(0).get().findViewById(R.id.v2_out_of_charge_dialog_left_button).performClick();
        shown.get(0).pause().stop().destroy();
        control.chargeUpManager.setChargeTime(WEEK, false);
        idle();
        control.chargeUpManager.removeListener(control); // as BoostUIService.onDestroy
        control.unregisterNetworkListener();
        control.cancelReminder();
    }

    @Test
    public void aReminderTimeSavedBeforeARebootDoesNotHoldTheDialogBack() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsHelper.setClientDisconnected(app, false);
        setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        ChargeUpManager.getInstance(app).setChargeTime(0, false);
        idle();
        // Saved five hours into the last boot; this boot is younger.
        app.getSharedPreferences("com.opera.boost.chud", 0).edit().putLong("last_remind_time", SystemClock.elapsedRealtime() + 5 * 3600000L).commit();
        // Clearing the singleton makes `getInstance` build a new control that reads the saved
        // preferences, as a fresh process would.
        ReflectionHelpers.setStaticField(ChargeUpDialogControl.class, "instance", null); // a new process
        ChargeUpDialogControl control = ChargeUpDialogControl.getInstance(app);
        // The new control opens the dialog right away, since the charge is already out and mobile
        // data is up, despite the saved remind time.
        assertTrue(dialogStarted(control.appContext));
        control.chargeUpManager.setChargeTime(WEEK, false);
        idle();
        control.unregisterNetworkListener();
        control.cancelReminder();
    }
}

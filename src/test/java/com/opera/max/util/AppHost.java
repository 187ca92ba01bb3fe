package com.opera.max.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierType;
import com.opera.max.web.ChargeUpNotifier;
import com.opera.max.web.NetworkState;
import com.opera.max.web.RoamingState;
import com.opera.max.web.TrafficRecord;
import com.opera.max.web.WebTrafficManager;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** What the tests of this package do as the Android system, the user or a new app process. */
final class AppHost {
    /**
     * 3,600,000 ms in an hour; DAY is 86,400,000 ms.
     */
    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;

    /** The app's process starts anew: the statics that hold its saved state are empty again. */
    static void newProcess() {
        // The fields are named by string. Renaming them breaks this at run time, not at compile
        // time.
        ReflectionHelpers.setStaticField(NetworkStats.class, "instance", null);
        ReflectionHelpers.setStaticField(ReportManager.class, "instance", null);
    }

    static void writeFile(Context context, String name, String content) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Usage that the VPN reports as history: records at one time, on a cellular home network. */
    static void feedHistory(Context context, long time, TrafficRecord... records) {
        SortedMap<Long, List<TrafficRecord>> history = new TreeMap<Long, List<TrafficRecord>>();
        // Arrays.asList is fixed-size; the ArrayList copy can grow or shrink.
        history.put(time, new ArrayList<TrafficRecord>(Arrays.asList(records)));
        // The network state begins an hour before the records' time.
        WebTrafficManager.getOrCreate(context).onHistoryLoaded(new NetworkState(time - HOUR, CarrierType.CARRIER_CELLULAR,
                RoamingState.ROAMING_HOME, ChargeUpNotifier.NORMAL, true), history);
    }

    static TrafficRecord record(Context context, CarrierType carrier, int flags, long rx, long tx, long overhead) {
        // The app's own package gives a uid that the application manager knows.
        int app = ApplicationManager.getInstance(context).getApp(context.getPackageName(), 3).getUid();
        return new TrafficRecord(app, carrier, RoamingState.ROAMING_HOME, true, flags, rx, tx, overhead);
    }

    /** The system reports a network change (type -1: no network). */
    static void networkChanged(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Type -1 leaves no active network. Any other type is reported as connected and available.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // Receivers learn of the change only through this broadcast; idling the looper delivers
        // it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** The alarm whose pending intent targets the class, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Context context, Class<?> target) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only the first matching alarm is returned. Every scheduled alarm needs an intent
            // with a component for this lookup.
            if (target.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off; returns the service start it led to. */
    static Intent fire(Application app, ShadowAlarmManager.ScheduledAlarm alarm, Class<?> service) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // This drains the started-service queue. Starts of other services are taken off it and
        // lost; null is returned if none targets the class.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Undoes Base64 and the Blowfish layer with the app's zero key. */
    static String decrypt(byte[] base64) throws Exception {
        // Blowfish's block is 8 bytes, hence the 8-byte IV.
        Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[32], "Blowfish"), new IvParameterSpec(new byte[8]));
        // Base64 without line breaks is undone before decrypting; the plain text is read as UTF-8.
        return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}

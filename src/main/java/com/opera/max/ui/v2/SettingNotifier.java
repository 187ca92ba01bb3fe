/*
 * Delivers setting changes to one listener through an Android Handler, mapping each of the eight
 * boolean and two integer keys to a fixed message code from 0 to 9. notifyOption and
 * notifyIntOption turn a key into its code and post it, first dropping any pending message with
 * that code. The handler callback turns the code back into a key and passes the listener the value
 * AppSettings holds at delivery time. cancelMessages drops every pending code.
 */
package com.opera.max.ui.v2;

import android.os.Handler;
import android.os.Message;

final class SettingNotifier {
    private static final boolean assertionsDisabled = !AppSettings.class.desiredAssertionStatus();
    final AppSettings settings;
    private final Handler handler;
    final SettingListener listener;

    public SettingNotifier(AppSettings settings, SettingListener listener) {
        super();
        this.settings = settings;
        // Built without an explicit Looper, this Handler binds to the constructing thread's Looper
        // and runs callbacks on that thread, so the thread calling addListener needs a Looper.
        handler = new Handler(new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 8:
                case 9: {
                    SettingKey key = keyFromMessage(msg.what);
                    // Reads the value at delivery, so a burst of changes before delivery yields
                    // one callback with the latest value.
                    SettingNotifier.this.listener.onOptionChanged(key, SettingNotifier.this.settings.getOption(key));
                    return true;
                }
                case 5:
                case 7: {
                    IntSettingKey intKey = intKeyFromMessage(msg.what);
                    SettingNotifier.this.listener.onIntOptionChanged(intKey, SettingNotifier.this.settings.getIntOption(intKey));
                    return true;
                }
                default:
                    // Codes outside 0 to 9 are left unhandled.
                    return false;
                }
            }
        });
        this.listener = listener;
    }

    private static SettingKey keyFromMessage(int msg) {
        switch (msg) {
        case 1:
            return SettingKey.VPN_DIRECT_MODE;
        case 2:
            return SettingKey.TURBO_SERVICE_AVAILABLE;
        case 3:
            return SettingKey.PERIODIC_GEOIP_CHECK_ENABLED;
        case 4:
            return SettingKey.FIRST_RUN_EXPERIENCE_SHOWN;
        case 6:
            return SettingKey.UNITS_IN_BYTES;
        case 8:
            return SettingKey.AUTO_START;
        case 9:
            return SettingKey.CLIENT_DISCONNECTED;
        // Code 0 lands here; with assertions on, any other unmapped code fails.
        default:
            if (!assertionsDisabled && msg != 0)
                throw new AssertionError();
            return SettingKey.SHOW_WIFI_TRAFFIC;
        }
    }

    private static IntSettingKey intKeyFromMessage(int msg) {
        switch (msg) {
        case 7:
            return IntSettingKey.VIDEO_QUALITY;
        default:
            // Code 5 lands here; with assertions on, any other unmapped code fails.
            if (!assertionsDisabled && msg != 5)
                throw new AssertionError();
            return IntSettingKey.MASTER_NOTIFICATION_STATE;
        }
    }

    /**
     * Covers every code from 0 to 9 used by notifyOption and notifyIntOption.
     */
    public final void cancelMessages() {
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(7);
        handler.removeMessages(8);
        handler.removeMessages(9);
    }

    public final void notifyOption(SettingKey key) {
        int msg;
        switch (key) {
        case VPN_DIRECT_MODE:
            msg = 1; break;
        case AUTO_START:
            msg = 8; break;
        case CLIENT_DISCONNECTED:
            msg = 9; break;
        case PERIODIC_GEOIP_CHECK_ENABLED:
            msg = 3; break;
        case SHOW_WIFI_TRAFFIC:
            msg = 0; break;
        case FIRST_RUN_EXPERIENCE_SHOWN:
            msg = 4; break;
        case UNITS_IN_BYTES:
            msg = 6; break;
        case TURBO_SERVICE_AVAILABLE:
            msg = 2; break;
        default:
            if (!assertionsDisabled)
                throw new AssertionError();
            return;
        }

        scheduleMessage(msg);
    }

    public final void notifyIntOption(IntSettingKey key) {
        int msg;
        switch (key) {
        case MASTER_NOTIFICATION_STATE:
            msg = 5; break;
        case VIDEO_QUALITY:
            msg = 7; break;
        default: 
            if (!assertionsDisabled)
                throw new AssertionError();
            return;
        }

        scheduleMessage(msg);
    }

    private void scheduleMessage(int msg) {
        // Coalesce the notifications.
        handler.removeMessages(msg);
        // For example, two VIDEO_QUALITY changes in a row leave a single message with code 7, so
        // the listener is called once.
        handler.sendMessage(handler.obtainMessage(msg));
    }
}

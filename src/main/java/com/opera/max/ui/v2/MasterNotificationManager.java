/*
 * Keeps the app's ongoing status notification in step with the savings state. The constructor
 * registers listeners on settings, VPN state, tethering, IPv6, charge-up, direct mode and locale,
 * and their callbacks call refresh, either directly or through startSession. refresh re-reads the
 * pin mode and the client-disconnected flag to start or stop the foreground notification through
 * setServiceForeground. It then recomputes the state with getSavingsState, redraws the shared
 * RemoteViews for that state and reposts notification 5 when something changed. While the
 * notification is shown, a current-month usage session feeds traffic and savings totals into the
 * stats line, and updateAlert posts a separate notification 8 when charge has run out and the main
 * one is hidden.
 */
package com.opera.max.ui.v2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.opera.max.NotificationControlService;
import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.vpn.BoostConfig;
import com.opera.max.web.ActionCallback;
import com.opera.max.web.ApplicationUsageCollector;
import com.opera.max.web.ChangeListener;
import com.opera.max.web.ChargeLevel;
import com.opera.max.web.ChargeUpListener;
import com.opera.max.web.ChargeUpManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DirectModeController;
import com.opera.max.web.DirectModeListener;
import com.opera.max.web.Ipv6Manager;
import com.opera.max.web.Ipv6StateListener;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.LooperCallback;
import com.opera.max.web.NotificationIntents;
import com.opera.max.web.Scheduler;
import com.opera.max.web.TaskCallback;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.web.TrafficCounter;
import com.opera.max.web.TrafficSelector;
import com.opera.max.web.TrafficTask;
import com.opera.max.web.UpdateChecker;
import com.opera.max.web.VpnApprovalChecker;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebTrafficManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds one builder and one RemoteViews for its whole lifetime, and each refresh edits them in
 * place before rebuilding the notification. Every state branch therefore sets the title, the
 * message and the visibility of the big image, button and stats views; a branch that skipped one
 * would leave content from the previous state on screen.
 */
public class MasterNotificationManager {
    /**
     * Evaluated once at class load. On API 16 and above the action button in the custom view can
     * be shown; below that the button is always hidden.
     */
    private static final boolean jellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Package-private and set to null by destroy. loadStrings, refresh (through getSavingsState)
     * and the turbo logging branch all read it, so they would fail if called after destroy.
     */
    Service service;

    private final String packageName;
    private final WebTrafficManager sessionFactory;
    private final AppSettings settings;
    private final VpnStateManager vpnStateManager;
    private final TetheringManager tetheringManager;

    /**
     * Current-month usage session. It is null until startSession runs and again after stopSession,
     * and at most one is open because startSession disposes the old one first.
     */
    private ApplicationUsageCollector session;
    private final NotificationManager notificationManager;
    private final Ipv6Manager networkSettings;
    private DirectModeController dataSaver;
    private final ChargeUpManager chargeUpManager;

    /**
     * Passed to requestApplicationUsage. Each task it reports triggers refresh, which is how the
     * traffic stats get redrawn.
     */
    private final Scheduler sessionListener = new Scheduler() {
        @Override
        public final void onTask(TrafficTask task) {
            refresh();
        }
    };

    /**
     * Set as the session's task callback. On timeout it reopens the session, but only while the
     * notification is visible, so a hidden notification does not start a new session.
     */
    private final TimeoutCallback reconnectListener = new TimeoutCallback() {
        @Override
        public final void onTimeout() {
            if (isNotificationVisible()) {
                startSession();
            }
        }
    };

    /**
     * SHOW_WIFI_TRAFFIC restarts the session, because startSession re-reads
     * settings.getDefaultCarrierTypes() for its host filter. The other listed keys only change the
     * derived state or the visibility, so a refresh is enough for them.
     */
    private final NoOpSettingListener settingsListener = new NoOpSettingListener() {
        @Override
        public final void onOptionChanged(SettingKey key, boolean value) {
            switch (key) {
                case SHOW_WIFI_TRAFFIC:
                    if (isNotificationVisible()) {
                        startSession();
                    }
                    break;
                case VPN_DIRECT_MODE:
                    refresh();
                    break;
                case TURBO_SERVICE_AVAILABLE:
                    // When turbo service becomes unavailable, one cluster-not-available event is
                    // logged with the boost server address and the current UTC time. The event is
                    // skipped if the boost config, its server or the active network is missing.
                    if (!value) {
                        NetworkInfo info = ConnectivityMonitor.getInstance(service.getApplicationContext()).activeNetwork;
                        if (BoostConfig.getInstance() != null && BoostConfig.getInstance().server != null && info != null) {
                            String carrier = BoostConfig.getInstance().server.getAddress();
                            // A new formatter is made per event. Its zone is forced to UTC so the
                            // timestamp does not depend on the device zone.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));

                            String date = dateFormat.format(new Date());

                            // The logger session is opened and closed around this single event and
                            // is keyed by the boost client id.
                            UsageEventLogger.startSession(service, BoostConfig.getInstance().clientId);
                            UsageEventLogger.logClusterNotAvailable(carrier, date);
                            UsageEventLogger.endSession(service);
                        }
                    }
                    // Runs whether or not the event was logged, because the availability flag
                    // decides SAVINGS_ON in getSavingsState and picks the SAVINGS_OFF texts in
                    // refresh.
                    refresh();
                    break;
                case PERIODIC_GEOIP_CHECK_ENABLED:
                    refresh();
                    break;
                case CLIENT_DISCONNECTED:
                    refresh();
                    break;
            }
        }

        @Override
        public final void onIntOptionChanged(IntSettingKey key, int value) {
            switch (key) {
                // The pin mode decides both visibility and priority. refresh compares it with the
                // stored notificationMode to start, stop or restart the foreground notification.
                case MASTER_NOTIFICATION_STATE:
                    refresh();
                    break;
            }
        };
    };

    /**
     * Maps the current conditions to one SavingsState in priority order: forced update, VPN
     * approval, tethering, IPv6, geo-IP, then the savings checks. The first match wins.
     * VPN_NOT_SUPPORTED is returned when isVpnSupported() is false.
     */
    public static SavingsState getSavingsState(Context context) {
        // Default for devices where isVpnSupported() is false; every other path either overwrites
        // it or returns early.
        SavingsState state = SavingsState.VPN_NOT_SUPPORTED;
        if (VpnStateManager.getInstance(context).isVpnSupported()) {
            if (UpdateChecker.isBlocked()) {
                state = SavingsState.FORCE_UPDATE;
            } else if (VpnApprovalChecker.needsApproval(context)) {
                state = SavingsState.DISCONNECTED_VPN_NOT_APPROVED;
            } else if (TetheringManager.getInstance(context).isTetheringAvailable()) {
                state = SavingsState.DISCONNECTED_TETHERING;
            } else if (Ipv6Manager.getInstance(context).isActive()) {
                state = SavingsState.IPV6_ENABLED;
            } else if (AppSettings.getInstance(context).getOption(SettingKey.PERIODIC_GEOIP_CHECK_ENABLED)) {
                state = SavingsState.GEO_IP_BLOCKED;
            } else {
                // With direct mode on, the charge, direct and turbo checks are skipped and the
                // result is SAVINGS_OFF. With direct mode off, the case of charge not out,
                // shouldDirect false and turbo unavailable also falls through to SAVINGS_OFF.
                if (!AppSettings.getInstance(context).getOption(SettingKey.VPN_DIRECT_MODE)) {
                    if (ChargeLevel.levelFromMillis(ChargeUpManager.getInstance(context).getRemainingTime()).isOutOfCharge()) {
                        return SavingsState.OUT_OF_SAVINGS;
                    }
                    // A fresh controller is made per call, separate from the dataSaver field, and
                    // used only to query the current decision.
                    DirectModeController dataSaver = new DirectModeController(context);
                    if (dataSaver.shouldDirect()) {
                        // Whether flag 1 is set in computeFlags picks which of the two paused
                        // states is reported. refresh then shows a different message for each of
                        // them.
                        return DirectModeController.hasFlag(dataSaver.computeFlags(), (byte) 1)
                                ? SavingsState.SAVINGS_PAUSED_NO_CONNECTION
                                : SavingsState.SAVINGS_PAUSED_NOT_USING_MOBILE;
                    }
                    if (AppSettings.getInstance(context).getOption(SettingKey.TURBO_SERVICE_AVAILABLE)) {
                        return SavingsState.SAVINGS_ON;
                    }
                }
                state = SavingsState.SAVINGS_OFF;
            }
        }
        return state;
    }

    /**
     * Last state computed by refresh. It starts null, so the first refresh always sees a change
     * and draws the full layout.
     */
    private SavingsState state;

    /**
     * True when the charge-up level is out of charge. It is one of the conditions for the separate
     * alert in updateAlert.
     */
    private boolean savingsActive;
    /**
     * Copy of the CLIENT_DISCONNECTED option. It feeds shouldShowNotification for visibility and,
     * when true, suppresses the alert.
     */
    private boolean clientDisconnected;

    private final Ipv6StateListener savingsListener = new Ipv6StateListener() {
        @Override
        public final void onStateChanged(boolean isInstalled) {
            refresh();
        }
    };

    private final LooperCallback vpnModeListener = new LooperCallback() {
        @Override
        public void onLoop() {
            refresh();
        }
    };

    private final TaskCallback tetheringListener = new TaskCallback() {
        @Override
        public final void execute() {
            refresh();
        }
    };

    private final DirectModeListener turboListener = new DirectModeListener() {
        @Override
        public final void onDirectModeChanged() {
            refresh();
        }
    };

    private final ChargeUpListener chargeUpListener = new ChargeUpListener() {
        @Override
        public final void onChargeStateChanged() {
            refresh();
        }
    };

    /**
     * Language code the strings were last drawn with. refresh compares it with the default locale
     * and forces a full redraw when they differ.
     */
    private String language;

    private final ChangeListener localeListener = new ChangeListener() {
        @Override
        public final void onChanged() {
            // Strings must be reloaded before refresh, because the full redraw that refresh forces
            // after a language change reads these fields.
            loadStrings();
            refresh();
        }
    };

    private final ActionCallback vpnStateListener = new ActionCallback() {
        @Override
        public void onAction() {
            refresh();
        }
    };

    /**
     * Colour for the saved-bytes part of the stats line.
     */
    private final int accentColor;

    private final PendingIntent statusIntent;
    private final PendingIntent disconnectIntent;
    /**
     * Used both by the out-of-savings state of the main notification and by the alert, so tapping
     * either opens the same intent.
     */
    private final PendingIntent outOfSavingsIntent;
    private final PendingIntent tetheringSettingsIntent;
    private final PendingIntent enableButtonIntent;

    /**
     * Pin mode as of the last refresh, compared with the setting to detect changes.
     */
    private TimelinePinState notificationMode;
    private final NotificationCompat.Builder builder;
    private final RemoteViews remoteViews;

    private String savingsOffText;
    private String outOfSavingsText;
    private String savingsOnText;
    private String savingsPausedShortText;

    private String forceUpdateTitle;
    private String ipv6Title;
    private String disconnectedText;
    private String connectToSaveText;
    private String disableTetheringText;
    private String serviceNotAvailableText;
    private String geoIpBlockedText;
    private String savingsOnPromptText;
    private String savedThisMonthText;
    private String noNetworkText;
    private String touchToEnableText;
    private String touchToChargeUpText;
    private String forceUpdateMessage;
    private String ipv6Message;

    private String lastStatsText;
    private String lastStatsDetail;
    private String vpnNotSupportedText;
    private String notUsingMobileText;

    /**
     * Order matters here. Strings and intents are prepared before the builder is used, the service
     * becomes foreground before the session starts, and the alert is checked last, once
     * savingsActive and clientDisconnected are known.
     */
    public MasterNotificationManager(Service service) {
        this.service = service;

        packageName = service.getPackageName();
        sessionFactory = WebTrafficManager.getOrCreate(service);
        settings = AppSettings.getInstance(service);
        vpnStateManager = VpnStateManager.getInstance(service);
        tetheringManager = TetheringManager.getInstance(service);
        notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        networkSettings = Ipv6Manager.getInstance(service);
        chargeUpManager = ChargeUpManager.getInstance(service);

        language = Locale.getDefault().getLanguage();

        loadStrings();

        Resources resources = service.getResources();
        accentColor = resources.getColor(R.color.v2_green);

        statusIntent = NotificationIntents.createLaunchIntent(service);
        disconnectIntent = NotificationIntents.createNotificationIntent(service, 0);
        outOfSavingsIntent = NotificationIntents.createNotificationIntent(service, 2);
        Intent tetheringSettingsIntent = TetheringManager.getTetheringSettingsIntent(service);
        // getTetheringSettingsIntent may return null. In that case the tethering state hides the
        // settings button instead of offering it.
        this.tetheringSettingsIntent = tetheringSettingsIntent == null ? null : PendingIntent.getActivity(service, 0, tetheringSettingsIntent, 0);
        enableButtonIntent = NotificationIntents.createNotificationIntent(service, 3);

        // Every listener added here is removed again in destroy, so the two lists must stay in
        // step.
        settings.addListener(settingsListener);
        vpnStateManager.addLooperCallback(vpnModeListener);
        vpnStateManager.addAction(vpnStateListener);
        tetheringManager.addListener(tetheringListener);
        networkSettings.addListener(savingsListener);
        chargeUpManager.addListener(chargeUpListener);
        LocaleUtils.getInstance().addListener(localeListener);

        // Initial snapshots of the settings, so the first refresh reports a mode or alert change
        // only if the settings moved after construction.
        notificationMode = TimelinePinState.fromValue(settings.getIntOption(IntSettingKey.MASTER_NOTIFICATION_STATE));
        savingsActive = ChargeLevel.levelFromMillis(chargeUpManager.getRemainingTime()).isOutOfCharge();
        clientDisconnected = settings.getOption(SettingKey.CLIENT_DISCONNECTED);

        builder = new NotificationCompat.Builder(service);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        setPinnedPriority(notificationMode == TimelinePinState.PinnedToTop);
        builder.setContentIntent(statusIntent);

        // Single content view shared by all states; refresh edits it in place.
        remoteViews = new RemoteViews(packageName, R.layout.v2_master_notification_savings);
        builder.setContent(remoteViews);

        dataSaver = new DirectModeController(service);
        // Starts the direct-mode controller, whose change callback triggers refresh. It is stopped
        // in destroy.
        dataSaver.start(turboListener);

        // The service becomes foreground with id 5 right away, even when the notification is
        // hidden. refresh later posts to the same id, which replaces this notification instead of
        // adding a second one.
        service.startForeground(5, builder.build());
        // setServiceForeground(true) opens the usage session and hands the builder to
        // NotificationControlService, so the stats start drawing immediately.
        if (isNotificationVisible()) {
            setServiceForeground(true);
        }

        updateAlert();
    }

    /**
     * Pinned uses 2 (NotificationCompat.PRIORITY_MAX) and otherwise 0 (PRIORITY_DEFAULT). refresh
     * stops the foreground notification before changing the priority and starts it again
     * afterwards.
     */
    private void setPinnedPriority(boolean pinned) {
        if (pinned) {
            builder.setPriority(2);
        } else {
            builder.setPriority(0);
        }
    }

    /**
     * Draws a plain title-and-message layout with the stats line visible; GEO_IP_BLOCKED and
     * SAVINGS_OFF use it. updateStatsText comes first in the return so it runs even when
     * alertText2 is true. The result is true when the notification must be reposted.
     */
    private boolean showAlert(boolean alertText2, String title, String text) {
        if (alertText2) {
            builder.setSmallIcon(R.drawable.v2_sb_savings_off);
            remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, title);
            remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, text);
            remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
            remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
            remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.VISIBLE);
        }

        return updateStatsText(alertText2) || alertText2;
    }

    /**
     * Caches the localized strings read by refresh and updateAlert. It runs at construction and
     * again from localeListener.
     */
    final void loadStrings() {
        Resources resources = service.getResources();
        savingsOffText = resources.getString(R.string.v2_savings_are_off);
        savingsOnText = resources.getString(R.string.v2_savings_are_on);
        outOfSavingsText = resources.getString(R.string.v2_out_of_savings);
        savingsPausedShortText = resources.getString(R.string.v2_savings_paused_short);
        forceUpdateTitle = resources.getString(R.string.v2_force_update_title);
        ipv6Title = resources.getString(R.string.v2_ipv6_not_supported_notification_title);
        disconnectedText = resources.getString(R.string.v2_disconnected);
        serviceNotAvailableText = resources.getString(R.string.v2_service_not_available);
        geoIpBlockedText = resources.getString(R.string.v2_geo_ip_blocked);
        touchToEnableText = resources.getString(R.string.v2_touch_to_enable_data_savings);
        savingsOnPromptText = resources.getString(R.string.v2_savings_are_on_prompt_notification);
        savedThisMonthText = resources.getString(R.string.v2_saved_this_month);
        forceUpdateMessage = resources.getString(R.string.v2_force_update_notification_message);
        touchToChargeUpText = resources.getString(R.string.v2_touch_to_charge_up);
        disableTetheringText = resources.getString(R.string.v2_disable_tethering_to_connect);
        connectToSaveText = resources.getString(R.string.v2_connect_to_save_data_and_block_apps);
        noNetworkText = resources.getString(R.string.v2_no_network_connection);
        notUsingMobileText = resources.getString(R.string.v2_not_using_mobile_data);
        vpnNotSupportedText = resources.getString(R.string.v2_vpn_not_supported);

        ipv6Message = resources.getString(R.string.v2_ipv6_not_supported_notification_message);
    }

    /**
     * True while the session is open and NotificationControlService has been started with the
     * builder. refresh draws the layout only while this is set.
     */
    private boolean serviceRunning;

    private void setServiceForeground(boolean foreground) {
        // Guarded on serviceRunning, so repeated calls with the same value do nothing. The flag is
        // set before startSession because startSession ends in refresh, and refresh only draws
        // while the flag is true.
        if (foreground && !serviceRunning) {

            serviceRunning = true;

            startSession();

            NotificationControlService.startWithBuilder(service, true, builder);

        } else if (!foreground && serviceRunning) {
            // Teardown runs in reverse order: the control service is told first, the session is
            // then disposed, and the flag is cleared last.
            NotificationControlService.startWithBuilder(service, false, builder);

            stopSession();

            serviceRunning = false;
        }
    }

    /**
     * Whether notification 8 is currently posted. It stops updateAlert from posting or cancelling
     * the alert twice.
     */
    private boolean alertShown;
    /**
     * Built lazily on the first alert and reused for every later one.
     */
    private NotificationCompat.Builder alertBuilder;

    private void updateAlert() {
        // The alert stands in for the main notification. It appears only when charge is out,
        // isNotificationVisible() is false and the client is not disconnected. For example, once
        // the main notification becomes visible, the next updateAlert call cancels the alert.
        boolean showSavingsAlert = savingsActive && !isNotificationVisible() && !clientDisconnected;
        if (showSavingsAlert) {
            if (!alertShown) {
                NotificationManager notificationManager = this.notificationManager;
                NotificationCompat.Builder alertBuilder = this.alertBuilder;
                if (alertBuilder == null) {
                    RemoteViews remoteViews = new RemoteViews(packageName, R.layout.v2_master_notification_savings);
                    remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, outOfSavingsText);
                    remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, touchToChargeUpText);
                    remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.v2_master_notification_savings_big_image, R.drawable.v2_icon_battery_24x24);
                    remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                    remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.GONE);

                    alertBuilder = new NotificationCompat.Builder(service)
                        .setSmallIcon(R.drawable.v2_sb_savings_off)
                        .setAutoCancel(false);
                    alertBuilder.setPriority(0);
                    alertBuilder = alertBuilder
                        .setTicker(outOfSavingsText)
                        .setContent(remoteViews);
                    alertBuilder.setContentIntent(outOfSavingsIntent);
                    this.alertBuilder = alertBuilder;
                }
                // Posted under id 8, separate from the main id 5, so the alert can be posted or
                // cancelled without touching the main notification.
                notificationManager.notify(8, this.alertBuilder.build());
                alertShown = true;
            }
        } else {
            if (alertShown) {
                notificationManager.cancel(8);
                alertShown = false;
            }
        }
    }

    // Shows the traffic total and, if any, the savings, with the unit suffix shrunk.
    private boolean updateStatsText(boolean statsText) {
        String stats = null;
        String detail = null;
        int statsLength = 0;
        int detailLength = 0;

        // Reads the counters from the open session, so session must be non-null when this runs.
        TrafficCounter savingsCounter = session.detach();

        long receivedTraffic = savingsCounter.getReceivedWithOverhead();
        stats = ByteFormatter.formatBytes(receivedTraffic, receivedTraffic);

        long savings = ByteFormatter.getSavedBytes(savingsCounter);
        // Savings are shown only when positive. Zero or a negative value leaves detail null, and
        // the line then shows the total alone.
        if (savings > 0) {
            detail = ByteFormatter.formatBytes(savings, savingsCounter.getReceivedWithOverhead());
        }

        // Redraws when the caller forces it or when either formatted string differs from the
        // stored one. Otherwise nothing is touched, and false tells the caller no repost is needed
        // for the stats.
        if (statsText
            || !StringUtils.areEqual(stats, lastStatsText)
            || !StringUtils.areEqual(detail, lastStatsDetail)
        ) {
            // Removes the last space and records how many characters follow it; those characters
            // are then shrunk to 75%. For a value like "12.3 MB", index is 4, stats becomes
            // "12.3MB" and statsLength is 6 - 4 = 2, so "MB" is shrunk. Without a space,
            // statsLength stays 0 and no span is set.
            int index = stats.lastIndexOf(' ');
            if (index != -1) {
                stats = stats.substring(0, index) + stats.substring(index + 1);
                statsLength = stats.length() - index;
            }

            if (StringUtils.isEmpty(detail)) {
                if (statsLength > 0) {
                    SpannableString ss1 = new SpannableString(stats);
                    ss1.setSpan(new RelativeSizeSpan(0.75f), stats.length() - statsLength, stats.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    remoteViews.setTextViewText(R.id.v2_master_notification_savings_stats, ss1);
                } else {
                    remoteViews.setTextViewText(R.id.v2_master_notification_savings_stats, stats);
                }

            } else {
                // The same space removal is applied to the savings part, and detailLength counts
                // its trailing unit characters.
                index = detail.lastIndexOf(' ');
                if (index != -1) {
                    detail = detail.substring(0, index) + detail.substring(index + 1);
                    detailLength = detail.length() - index;
                }
                // For example, stats "12.3MB" and detail "1.5MB" give "12.3MB / 1.5MB", 14
                // characters long. The accent colour covers 9..14, the stats unit 4..6 and the
                // detail unit 12..14. The stats spans can use stats offsets because stats is the
                // prefix.
                SpannableString ss = new SpannableString(stats + " / " + detail);
                ss.setSpan(new ForegroundColorSpan(accentColor), ss.length() - detail.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (statsLength > 0) {
                    ss.setSpan(new RelativeSizeSpan(0.75f), stats.length() - statsLength, stats.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (detailLength > 0) {
                    ss.setSpan(new RelativeSizeSpan(0.75f), ss.length() - detailLength, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                remoteViews.setTextViewText(R.id.v2_master_notification_savings_stats, ss);
            }

            lastStatsText = stats;
            lastStatsDetail = detail;
            return true;
        }

        return false;
    }

    /**
     * Always disposes the previous session first, then opens a current-month session limited to
     * the default carrier types. It ends with refresh so the new totals are drawn.
     */
    final void startSession() {
        stopSession();
        session = sessionFactory.requestApplicationUsage(TimeRange.currentMonth(), TrafficSelector.forHosts(settings.getDefaultCarrierTypes()), sessionListener);
        // The session is activated and given the timeout callback before refresh reads its
        // counters.
        session.setActive(true);
        session.setTask(reconnectListener);
        refresh();
    }

    /**
     * Does nothing when no session is open. Setting the field to null lets startSession,
     * setServiceForeground and destroy all call this repeatedly.
     */
    private void stopSession() {
        if (session != null) {
            session.dispose();
            session = null;
        }
    }

    final boolean isNotificationVisible() {
        // Visibility depends on both the pin mode and the client-disconnected flag, as decided by
        // NotificationControlService.
        return NotificationControlService.shouldShowNotification(notificationMode, clientDisconnected);
    }

    /**
     * Central update path. It detects changes in charge, language and the pin and disconnect
     * settings, then recomputes the savings state. It redraws the layout only while
     * serviceRunning, reposts notification 5 when anything changed, and finally rechecks the alert
     * when needed.
     */
    final void refresh() {
        boolean savingsChanged = false;
        boolean modeChanged = false;
        boolean localeChanged = false;
        boolean stateChanged = false;
        boolean alertChanged = false;

        boolean savingsState = ChargeLevel.levelFromMillis(chargeUpManager.getRemainingTime()).isOutOfCharge();
        if (savingsActive != savingsState) {
            savingsActive = savingsState;
            savingsChanged = true;
        }

        // A language change forces a full redraw with the strings loadStrings has already
        // reloaded.
        if (!StringUtils.areEqual(language, Locale.getDefault().getLanguage())) {
            language = Locale.getDefault().getLanguage();
            localeChanged = true;
        }

        TimelinePinState prevNotificationMode = notificationMode;
        boolean prevClientDisconnected = clientDisconnected;

        notificationMode = TimelinePinState.fromValue(settings.getIntOption(IntSettingKey.MASTER_NOTIFICATION_STATE));
        clientDisconnected = settings.getOption(SettingKey.CLIENT_DISCONNECTED);
        if (prevNotificationMode != notificationMode ||
            prevClientDisconnected != clientDisconnected) {

            // True when the mode changed to anything other than Disabled. Such a change may need a
            // new priority, so the foreground notification is stopped, its priority set, and it is
            // started again if visible. For example, a switch to PinnedToTop stops the
            // notification, sets priority 2 and restarts it; a switch to Disabled only follows
            // visibility.
            boolean prevModeChanged = notificationMode != prevNotificationMode
                && notificationMode != TimelinePinState.Disabled;

            boolean prevModeVisible = NotificationControlService.shouldShowNotification(prevNotificationMode, prevClientDisconnected);
            boolean modeVisible = NotificationControlService.shouldShowNotification(notificationMode, clientDisconnected);
            // A plain visibility change, such as CLIENT_DISCONNECTED toggling, starts or stops the
            // foreground notification without touching priority.
            modeChanged = prevModeVisible != modeVisible;

            if (prevModeChanged) {
                setServiceForeground(false);
                setPinnedPriority(notificationMode == TimelinePinState.PinnedToTop);
                modeChanged = true;
            }

            if (modeChanged) {
                setServiceForeground(isNotificationVisible());
            }

            // Forces a full redraw below and a fresh alert check, since visibility feeds
            // updateAlert.
            alertChanged = true;
        }

        // Computed even while the notification is not running, so this.state always holds the
        // latest conditions.
        SavingsState state = getSavingsState(service);
        if (state != this.state) {
            this.state = state;
            stateChanged = true;
        }

        if (serviceRunning) {
            // update means the whole layout must be redrawn. changed starts equal to it and is
            // widened by stats changes, so a stats-only change still triggers a repost.
            boolean update = stateChanged || localeChanged || alertChanged;
            boolean changed = update;
            switch (state) {
                case GEO_IP_BLOCKED:
                    changed |= showAlert(update, savingsOffText, geoIpBlockedText);
                    break;
                case DISCONNECTED_VPN_NOT_APPROVED:
                    // The enable button is shown and wired to enableButtonIntent only on API 16
                    // and above.
                    if (update) {
                        builder.setSmallIcon(R.drawable.v2_sb_savings_off);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, disconnectedText);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, connectToSaveText);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                        if (jellyBeanOrLater) {
                            remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.VISIBLE);
                            remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_savings_button, enableButtonIntent);
                            remoteViews.setImageViewResource(R.id.v2_master_notification_savings_button_image, R.drawable.v2_icon_cloud_24x24);

                        } else {
                            remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                        }
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.GONE);
                    }
                    break;
                case DISCONNECTED_TETHERING:
                    if (update) {
                        builder.setSmallIcon(R.drawable.v2_sb_savings_off);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, disconnectedText);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, disableTetheringText);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                        // The settings button needs both API 16 or later and a non-null tethering
                        // settings intent.
                        if (jellyBeanOrLater && tetheringSettingsIntent != null) {
                            remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.VISIBLE);
                            remoteViews.setOnClickPendingIntent(R.id.v2_master_notification_savings_button, tetheringSettingsIntent);
                            remoteViews.setImageViewResource(R.id.v2_master_notification_savings_button_image, R.drawable.v2_icon_settings_24x24);

                        } else {
                            remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                        }
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.GONE);
                    }
                    break;
                case VPN_NOT_SUPPORTED:
                    if (update) {
                        builder.setSmallIcon(R.drawable.v2_sb_savings_off);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, disconnectedText);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, vpnNotSupportedText);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.VISIBLE);
                        remoteViews.setImageViewResource(R.id.v2_master_notification_savings_big_image, R.drawable.v2_warning);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.GONE);
                    }
                    break;
                case IPV6_ENABLED:
                    if (update) {
                        // Uses the platform warning icon instead of the app's savings-off icon.
                        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, ipv6Title);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, ipv6Message);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.VISIBLE);
                        remoteViews.setImageViewResource(R.id.v2_master_notification_savings_big_image, R.drawable.v2_warning);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.GONE);
                    }
                    break;
                case FORCE_UPDATE:
                    if (update) {
                        builder.setSmallIcon(R.drawable.v2_sb_savings_off);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, forceUpdateTitle);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, forceUpdateMessage);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.VISIBLE);
                    }
                    // FORCE_UPDATE keeps the stats line visible and updates it on every refresh,
                    // as SAVINGS_ON and the paused states do.
                    changed |= updateStatsText(update);
                    break;
                case SAVINGS_ON:
                    if (update) {
                        builder.setSmallIcon(R.drawable.v2_sb_savings_on);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, savingsOnText);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.VISIBLE);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, savingsOnPromptText);
                    }
                    changed |= updateStatsText(update);
                    break;
                case SAVINGS_OFF:
                    // Title and message depend on turbo availability. When available, it shows the
                    // savings-off title with the touch-to-enable text; when not, the paused title
                    // with the service-not-available text.
                    boolean turboAvailable = settings.getOption(SettingKey.TURBO_SERVICE_AVAILABLE);
                    changed |= showAlert(update, turboAvailable ? savingsOffText : savingsPausedShortText,
                        turboAvailable ? touchToEnableText : serviceNotAvailableText);
                    break;
                case OUT_OF_SAVINGS:
                    if (update) {
                        builder.setSmallIcon(R.drawable.v2_sb_savings_off);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, outOfSavingsText);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, touchToChargeUpText);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.VISIBLE);
                        remoteViews.setImageViewResource(R.id.v2_master_notification_savings_big_image, R.drawable.v2_icon_battery_24x24);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.GONE);
                    }
                    break;
                default:
                    // Only the two paused states reach this branch. The message gives the reason:
                    // no network connection, or not using mobile data.
                    assert state == SavingsState.SAVINGS_PAUSED_NOT_USING_MOBILE
                        || state == SavingsState.SAVINGS_PAUSED_NO_CONNECTION;
                    if (update) {
                        builder.setSmallIcon(R.drawable.v2_sb_savings_off);
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_title, savingsPausedShortText);
                        String text;
                        switch (state) {
                            case SAVINGS_PAUSED_NO_CONNECTION:
                                text = noNetworkText;
                                break;
                            default:
                                assert state == SavingsState.SAVINGS_PAUSED_NOT_USING_MOBILE;
                                text = notUsingMobileText;
                                break;
                        }
                        remoteViews.setTextViewText(R.id.v2_master_notification_savings_message, text);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                        remoteViews.setViewVisibility(R.id.v2_master_notification_savings_stats, View.VISIBLE);
                    }
                    changed |= updateStatsText(update);
                    break;
            }

            // Tap target and ticker are reset only on a full redraw. VPN-not-approved taps go to
            // the disconnect intent, out-of-savings taps go to the out-of-savings intent with a
            // ticker, and every other state goes to the launch intent.
            if (update) {
                switch (state) {
                    case DISCONNECTED_VPN_NOT_APPROVED:
                        builder.setContentIntent(disconnectIntent);
                        builder.setTicker((CharSequence) null);
                        break;
                    case OUT_OF_SAVINGS:
                        builder.setContentIntent(outOfSavingsIntent);
                        builder.setTicker(outOfSavingsText);
                        break;
                    default:
                        builder.setContentIntent(statusIntent);
                        builder.setTicker((CharSequence) null);
                        break;
                }
            }

            if (changed) {
                // Reposting under id 5 replaces the foreground notification started in the
                // constructor.
                notificationManager.notify(5, builder.build());
            }
        }

        // The alert depends on charge, visibility and disconnect state, so it is rechecked only
        // when one of those changed.
        if (savingsChanged || alertChanged) {
            updateAlert();
        }
    }

    public final void destroy() {
        // Runs the constructor in reverse. stopForeground(true) removes the notification, then the
        // controller and session are stopped and every listener is removed. The service reference
        // is cleared only after that, because those callbacks reach refresh, which reads service.
        service.stopForeground(true);

        dataSaver.stop();
        stopSession();

        LocaleUtils.getInstance().removeListener(localeListener);
        chargeUpManager.removeListener(chargeUpListener);
        networkSettings.removeListener(savingsListener);
        settings.removeListener(settingsListener);
        tetheringManager.removeListener(tetheringListener);
        vpnStateManager.removeAction(vpnStateListener);
        vpnStateManager.removeLooperCallback(vpnModeListener);

        service = null;
    }
}

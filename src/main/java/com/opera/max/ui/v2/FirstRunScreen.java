/*
 * Shows a full-screen status page in one of four states (connecting, network error, geo-IP
 * blocked, reached capacity) and runs the checks that decide when to leave it for the main screen.
 * startIfNeeded opens it with flags saying whether a server capacity check and an average-savings
 * download are still due. The launch helpers instead set "forced", which only shows a preset state
 * and runs no checks. In the connecting state the capacity check runs first; once capacity is OK,
 * retryConnection clears checkCapacity so the next connecting pass fetches savings, stores them
 * and opens the main screen.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.CapacityCallback;
import com.opera.max.CapacityCheckRunner;
import com.opera.max.CapacityResult;
import com.opera.max.CapacityState;
import com.opera.max.QueueCapacityResult;
import com.opera.max.R;
import com.opera.max.ServerCapacity;
import com.opera.max.util.IntentUtils;
import com.opera.max.web.NotificationIntents;

import java.util.List;

public class FirstRunScreen extends Activity {
    /**
     * The screen extra holds a ConnectionStatusCode ordinal, which onCreate compares against the
     * same enum's ordinals; the first-in-line extra is read only for the reached-capacity state.
     */
    private static final String KEY_SCREEN_EXTRA = "screen.extra";
    private static final String KEY_FIRST_IN_LINE_EXTRA = "first.in.line.extra";
    private static final String EXTRA_CHECK_CAPACITY = "check.capacity";
    private static final String EXTRA_CHECK_SAVINGS = "check.savings";
    private String connectingTitle;
    private String connectingTitleAlt;
    private String capacityTitle;
    private String capacityTitleLine2;
    private String geoBlockedTitle;
    private String connectingMessage;
    private String networkErrorMessage;
    private String capacityFrontMessage;
    private String capacityFrontMessageLast;
    private String capacityFirstTitle;
    private String capacityFirstMessage;
    private String capacityFirstMessageLast;
    private String capacityEndMessage;
    private String geoBlockedMessage;
    private ImageView cloudImage;
    private ImageView mainImage;
    private TextView messageView;
    private TextView titleView;
    private ImageButton shareButton;
    private ImageButton retryButton;
    private ImageButton infoButton;
    private View leftSeparator;
    private View rightSeparator;
    private View buttonsLayout;
    /**
     * Both flags come from the startIfNeeded extras. retryConnection clears checkCapacity, which
     * switches the connecting state from the capacity check to the savings download.
     */
    private boolean checkSavings;
    private boolean checkCapacity;
    /**
     * The savings download in flight. It is cancelled before a replacement starts and in
     * onDestroy, and capacityListener nulls it when a result arrives.
     */
    AvgSavingsTask pendingTask;
    private AvgSavingsListener capacityListener = new AvgSavingsListener() {

        @Override
        public void onResult(int resultCode, List savings) {
            // The task has finished, so it is dropped here; a later cancel in onDestroy then has
            // nothing to act on.
            pendingTask = null;
            switch (resultCode) {
                case 0:
                    // Clearing first drops ratios for packages missing from the new list, along
                    // with the old "#saved" and "#max" entries.
                    SharedPreferences.Editor editor = AvgSavingsPrefs.getInstance(FirstRunScreen.this).prefs.edit();
                    editor.clear();
                    // Starting at 0 means an empty list stores "#max" as 0, and negative ratios
                    // never raise it.
                    float maxRatio = 0.0f;
                    for (AppSavings rank : (List<AppSavings>) savings) {
                        float ratio = rank.savingsRatio;
                        editor.putFloat(rank.packageName, ratio);
                        maxRatio = Math.max(maxRatio, ratio);
                    }
                    // "#saved" is the flag startIfNeeded reads, so once it is written the savings
                    // download is no longer requested.
                    editor.putBoolean("#saved", true);
                    editor.putFloat("#max", maxRatio);
                    editor.apply();

                    openMainScreen();
                    break;
                // Code 1 shows the geo-blocked state; every other non-zero code shows the network
                // error state with its retry button.
                case 1:
                    showState(ConnectionStatus.GEO_IP_BLOCKED);
                    break;
                default:
                    showState(ConnectionStatus.NETWORK_ERROR);
            }
        }
    };
    /**
     * Receives the result of the CapacityCheckRunner started by the connecting state.
     */
    private final CapacityCallback vpnListener = new CapacityCallback() {
        @Override
        public void onResult(CapacityResult result) {
            // Cleared first so a later cancelCapacityRequest does not cancel a runner that has
            // already reported.
            capacityRequest = null;
            switch (result.getCode()) {
                case OK:
                    // OK goes through retryConnection, which clears checkCapacity and either
                    // starts the savings pass or opens the main screen.
                    retryConnection();
                    break;
                case REACHED_CAPACITY:
                    showState(ReachedCapacityStatus.create((QueueCapacityResult)result));
                    break;
                case GEO_IP_BLOCKED:
                    showState(ConnectionStatus.GEO_IP_BLOCKED);
                    break;
                default:
                    showState(ConnectionStatus.NETWORK_ERROR);
            }
        }
    };
    CapacityCheckRunner capacityRequest;
    /**
     * Installed as the static ServerCapacity.capacityState in onCreate and removed in onDestroy,
     * so ServerCapacity can ask this screen whether it may proceed or should show the queue.
     */
    private final CapacityState capacityCallback = new CapacityState() {
        @Override
        public boolean isAllowed() {
            // Proceeds only while a capacity check is pending or the activity is resumed;
            // otherwise it returns false and leaves the screen as it is.
            if (capacityRequest != null || resumed) {
                cancelCapacityRequest();
                retryConnection();
                return true;
            }

            return false;
        }

        @Override
        public boolean showQueue(QueueCapacityResult result) {
            // The pending runner is cancelled so its own later result cannot replace the queue
            // state shown next.
            cancelCapacityRequest();
            showState(ReachedCapacityStatus.create(result));
            // The queue state is always set here, but the user sees it only while the activity is
            // resumed; otherwise the caller posts a notification.
            return resumed;
        }
    };
    /**
     * Holds the "forced" extra. When it is true, no check is started, retryConnection and the
     * retry button do nothing, and the screen only shows the preset state.
     */
    boolean vpnEnabled;
    /**
     * Set in onResume and cleared in onPause; read by capacityCallback.
     */
    boolean resumed;

    // Groups thousands with a space, e.g. 12345 -> "12 345"
    private static String formatCount(int count) {
        if (count >= 1000) {
            return String.valueOf(count / 1000) + " " + String.format("%03d", count % 1000);
        }
        else {
            return String.valueOf(count);
        }
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    final void cancelCapacityRequest() {
        if (capacityRequest != null) {
            capacityRequest.cancel();
            capacityRequest = null;
        }
    }

    public static void start(Context context) {
        launch(context, ConnectionStatusCode.CONNECTING, false);
    }

    /**
     * Setting "forced" makes onCreate show the given status instead of running checks.
     */
    private static void launch(Context context, ConnectionStatusCode status, boolean firstInLine) {
        Intent intent = new Intent(context, FirstRunScreen.class);
        intent.putExtra("forced", true);
        intent.putExtra(KEY_SCREEN_EXTRA, status.ordinal());
        intent.putExtra(KEY_FIRST_IN_LINE_EXTRA, firstInLine);
        context.startActivity(intent);
    }

    public static void startGeoIpBlocked(Context context) {
        launch(context, ConnectionStatusCode.GEO_IP_BLOCKED, false);
    }

    public static void startNetworkError(Context context) {
        launch(context, ConnectionStatusCode.NETWORK_ERROR, false);
    }

    public static void startReachedCapacity(Context context, boolean firstInLine) {
        launch(context, ConnectionStatusCode.REACHED_CAPACITY, firstInLine);
    }

    public static boolean startIfNeeded(Context context) {
        boolean needCapacity = !ServerCapacity.isAllowed(context);
        // Savings are needed only if no result was ever saved ("#saved") and the first-run
        // experience option is not set; either need alone starts the screen.
        boolean needSavings = !AvgSavingsPrefs.getInstance(context).prefs.getBoolean("#saved", false)
                && !AppSettings.getInstance(context).getOption(SettingKey.FIRST_RUN_EXPERIENCE_SHOWN);
        final boolean result = needCapacity || needSavings;
        if (result) {
            Intent intent = new Intent(context, FirstRunScreen.class);
            intent.putExtra(EXTRA_CHECK_CAPACITY, needCapacity);
            intent.putExtra(EXTRA_CHECK_SAVINGS, needSavings);
            context.startActivity(intent);
        }
        // True exactly when the screen was started.
        return result;
    }

    private void showState(ConnectionStatus status) {
        // Each branch sets the images, title, message and buttons for its state. Only CONNECTING
        // also starts background work.
        switch (status.getStatus()) {
            case NETWORK_ERROR:
                mainImage.setImageResource(R.drawable.v2_cloud);
                cloudImage.setVisibility(View.VISIBLE);
                cloudImage.setImageResource(R.drawable.v2_loading_static);

                messageView.setText(networkErrorMessage);
                titleView.setText(connectingTitleAlt);

                shareButton.setVisibility(View.GONE);
                leftSeparator.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                rightSeparator.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.VISIBLE);
                break;
            case GEO_IP_BLOCKED:
                mainImage.setImageResource(R.drawable.v2_cloud);
                cloudImage.setVisibility(View.VISIBLE);
                cloudImage.setImageResource(R.drawable.v2_disabled);

                messageView.setText(geoBlockedMessage);
                titleView.setText(geoBlockedTitle);

                buttonsLayout.setVisibility(View.GONE);
                break;
            case REACHED_CAPACITY:
                mainImage.setImageResource(R.drawable.v2_fre_m);
                cloudImage.setVisibility(View.GONE);

                ReachedCapacityStatus reachedCapacityStatus = (ReachedCapacityStatus)status;

                // A capacity of 5000 gives remaining 4999, shown as "4 999". A capacity of 1 gives
                // 0, so the first-title text replaces the number and the "first" message variants
                // are used.
                int remaining = reachedCapacityStatus.getCapacity() - 1;
                String capacityStr = null;
                if (remaining > 0) {
                    capacityStr = formatCount(remaining);
                }
                else {
                    capacityStr = capacityFirstTitle;
                }
                // A positive difference adds a second count: a timeout of 7000 with a capacity of
                // 5000 gives 2000, shown as "2 000" between the front and end messages.
                int firstInLine = reachedCapacityStatus.getTimeout() - reachedCapacityStatus.getCapacity();
                SpannableString messageStr;
                if (firstInLine > 0) {
                    String message = remaining > 0 ? capacityFrontMessage : capacityFirstMessage;
                    String firstInLineStr = formatCount(firstInLine);
                    messageStr = new SpannableString(capacityStr + message + firstInLineStr + capacityEndMessage);
                    messageStr.setSpan(new TextAppearanceSpan(this, R.style.v2_text_appearance_first_run_screen_message_huge), 0, capacityStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The large span starts after the count and the front message and covers only
                    // the second number. With "4 999" (5 chars), a message of m chars and "2 000",
                    // it spans m+5 to m+10.
                    messageStr.setSpan(new TextAppearanceSpan(this, R.style.v2_text_appearance_first_run_screen_message_large), capacityStr.length() + message.length(), capacityStr.length() + message.length() + firstInLineStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else {
                    // With no second count, the text is the count followed by the "last" variant
                    // of the message.
                    messageStr = new SpannableString(capacityStr
                            + (remaining > 0 ? capacityFrontMessageLast : capacityFirstMessageLast));
                    messageStr.setSpan(new TextAppearanceSpan(this, R.style.v2_text_appearance_first_run_screen_message_huge), 0, capacityStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                messageView.setText(messageStr, TextView.BufferType.SPANNABLE);

                SpannableString titleStr = new SpannableString(capacityTitle + capacityTitleLine2);
                // Only the second title line is bold; the span starts where capacityTitle ends.
                titleStr.setSpan(new TextAppearanceSpan(this, R.style.v2_text_appearance_first_run_screen_title_bold), capacityTitle.length(), titleStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(titleStr, TextView.BufferType.SPANNABLE);

                shareButton.setVisibility(View.VISIBLE);
                leftSeparator.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                rightSeparator.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                break;
            case CONNECTING:
                mainImage.setImageResource(R.drawable.v2_cloud);
                cloudImage.setVisibility(View.VISIBLE);
                cloudImage.setImageResource(R.drawable.v2_animation_cloud);
                // The animation resource must be an AnimationDrawable for this cast, and it does
                // not play until start is called.
                AnimationDrawable anim = (AnimationDrawable)cloudImage.getDrawable();
                anim.start();

                messageView.setText(connectingMessage);
                titleView.setText(connectingTitle);

                buttonsLayout.setVisibility(View.GONE);

                // The capacity check takes precedence. The savings task below runs only once
                // checkCapacity is false, so the two never start in the same pass.
                if (!vpnEnabled && checkCapacity) {
                    // An earlier runner is cancelled so a retry never leaves two checks reporting
                    // to vpnListener.
                    cancelCapacityRequest();
                    capacityRequest = new CapacityCheckRunner(this, vpnListener);
                }

                if (!vpnEnabled && !checkCapacity && checkSavings) {
                    // A second connecting pass cancels the earlier download before starting a new
                    // one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                    }
                    pendingTask = new AvgSavingsTask(this, capacityListener);
                    pendingTask.execute();
                }
                break;
        }
    }

    final void retryConnection() {
        // Cleared before showState so the CONNECTING pass runs the savings download instead of
        // another capacity check.
        checkCapacity = false;
        if (!vpnEnabled) {
            if (checkSavings) {
                showState(ConnectionStatus.CONNECTING);
            }
            else {
                openMainScreen();
            }
        }
    }

    final void openMainScreen() {
        // finish removes this screen from the back stack before the main intent starts.
        finish();
        startActivity(NotificationIntents.createMainIntent(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        vpnEnabled = intent.getBooleanExtra("forced", false);
        // The intent is read again through getIntent, which returns the same intent as above.
        checkCapacity = getIntent().getBooleanExtra(EXTRA_CHECK_CAPACITY, false);
        checkSavings = getIntent().getBooleanExtra(EXTRA_CHECK_SAVINGS, false);

        // With nothing to check and no forced state, the activity finishes before inflating its
        // layout or installing the capacity callback.
        if (!checkCapacity && !checkSavings && !vpnEnabled) {
            finish();
            return;
        }

        setContentView(R.layout.v2_first_run_screen);

        connectingTitle = getResources().getString(R.string.v2_first_run_screen_title_connecting);
        connectingTitleAlt = connectingTitle;
        capacityTitle = getResources().getString(R.string.v2_first_run_screen_title_reached_capacity);
        capacityTitleLine2 = getResources().getString(R.string.v2_first_run_1_line2);
        geoBlockedTitle = getResources().getString(R.string.v2_first_run_screen_title_geo_ip_blocked);
        connectingMessage = getResources().getString(R.string.v2_first_run_screen_message_connecting);
        networkErrorMessage = getResources().getString(R.string.v2_first_run_screen_message_network_error);
        capacityFrontMessage = getResources().getString(R.string.v2_first_run_screen_front_message_reached_capacity);
        capacityFrontMessageLast = getResources().getString(R.string.v2_first_run_screen_front_message_reached_capacity_last);
        capacityFirstTitle = getResources().getString(R.string.v2_first_run_screen_front_message_reached_capacity_first_title);
        capacityFirstMessage = getResources().getString(R.string.v2_first_run_screen_front_message_reached_capacity_first_message);
        capacityFirstMessageLast = getResources().getString(R.string.v2_first_run_screen_front_message_reached_capacity_first_message_last);
        capacityEndMessage = getResources().getString(R.string.v2_first_run_screen_end_message_reached_capacity);
        geoBlockedMessage = getResources().getString(R.string.v2_first_run_screen_message_geo_ip_blocked);

        cloudImage = (ImageView)findViewById(R.id.v2_in_cloud);
        mainImage = (ImageView)findViewById(R.id.v2_main_image);
        messageView = (TextView)findViewById(R.id.v2_first_run_screen_message);
        titleView = (TextView)findViewById(R.id.v2_first_screen_title);
        shareButton = (ImageButton)findViewById(R.id.v2_first_screen_share_button);
        retryButton = (ImageButton)findViewById(R.id.v2_first_screen_retry_button);
        infoButton = (ImageButton)findViewById(R.id.v2_first_screen_info_button);
        leftSeparator = findViewById(R.id.v2_first_screen_left_separator);
        rightSeparator = findViewById(R.id.v2_first_screen_right_separator);
        buttonsLayout = findViewById(R.id.v2_first_screen_buttons_layout);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.shareText(
                        FirstRunScreen.this,
                        FirstRunScreen.this.getString(R.string.v2_server_capacity_share_chooser_title),
                        FirstRunScreen.this.getString(R.string.v2_app_name),
                        FirstRunScreen.this.getString(R.string.v2_server_capacity_share_text));
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!vpnEnabled) {
                    showState(ConnectionStatus.CONNECTING);
                }
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstRunActivity.start(FirstRunScreen.this);
            }
        });

        // Static hook that ServerCapacity calls back through; onDestroy sets it back to null.
        ServerCapacity.capacityState = capacityCallback;

        if (vpnEnabled) {
            int screen = intent != null ? intent.getIntExtra(KEY_SCREEN_EXTRA, ConnectionStatusCode.CONNECTING.ordinal()) : ConnectionStatusCode.CONNECTING.ordinal();
            if (screen == ConnectionStatusCode.GEO_IP_BLOCKED.ordinal()) {
                showState(ConnectionStatus.GEO_IP_BLOCKED);
                return;
            }
            else if (screen == ConnectionStatusCode.REACHED_CAPACITY.ordinal()) {
                // A forced reached-capacity launch passes 5000 to ReachedCapacityStatus, or 1 when
                // the first-in-line extra is set.
                int remaining = 5000;
                if (intent.getBooleanExtra(KEY_FIRST_IN_LINE_EXTRA, false)) {
                    remaining = 1;
                }
                showState(new ReachedCapacityStatus(remaining));
                return;
            }
            else if (screen == ConnectionStatusCode.NETWORK_ERROR.ordinal()) {
                showState(ConnectionStatus.NETWORK_ERROR);
                return;
            }
        }

        // Non-forced launches, and forced ones whose code is CONNECTING or not recognized, start
        // in the connecting state.
        showState(ConnectionStatus.CONNECTING);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both background jobs are stopped and the static hook cleared when the activity is
        // destroyed.
        cancelCapacityRequest();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        ServerCapacity.capacityState = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, showQueue returns false, and isAllowed proceeds only if a check is
        // pending.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Coming back while capacity is still being checked dismisses the capacity notification.
        // If the server now allows entry, the pending check is dropped and the flow continues.
        if (checkCapacity) {
            ServerCapacity.cancelNotification(this);
            if (!vpnEnabled) {
                if (ServerCapacity.isAllowed(this)) {
                    cancelCapacityRequest();
                    retryConnection();
                }
            }
        }
    }
}

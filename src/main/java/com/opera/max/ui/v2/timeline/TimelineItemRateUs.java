/*
 * Shows a rate-us card that reuses the savings-milestone card layout with its own background, icon
 * and prompt, plus a popup menu. The menu either opens the store rating page or calls the
 * inherited remindLater. openRatingPage is static, so other screens can start the same rating flow
 * without this view.
 */
package com.opera.max.ui.v2.timeline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.util.UsageEventLogger;

public class TimelineItemRateUs extends TimelineItemSavingsMilestone {
    public TimelineItemRateUs(Context context) {
        super(context);
    }

    public TimelineItemRateUs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemRateUs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tries the store app's market URI first, opening it only if an activity resolves. Otherwise
     * it opens the store's web page, and if that also throws ActivityNotFoundException it shows an
     * error toast. Logging the click and marking the prompt as rated happen after these steps,
     * even when no page opened.
     */
    public static void openRatingPage(Context context) {
        boolean opened = false;

        String appPackage = context.getPackageName();
        String url = "market://details?id=" + appPackage;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is set because context may be a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                opened = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (!opened) {
            url = "https://play.google.com/store/apps/details?id=" + appPackage;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                opened = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (!opened) {
            Toast.makeText(context, context.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
        }

        UsageEventLogger.logRateUsCardClicked();
        RatePromptManager.getInstance(context).markRated();
    }

    /**
     * Package-private field so that the anonymous click listener below can show the same menu
     * instance.
     */
    PopupMenu menu;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.v2_timeline_item_event_layout).setBackgroundResource(R.drawable.v2_card_arrow_gray);
        ((ImageView)findViewById(R.id.v2_timeline_item_event_icon)).setImageResource(R.drawable.v2_icon_rate_star);
        ((TextView)findViewById(R.id.v2_timeline_item_event_prompt)).setText(R.string.v2_touch_to_rate_us_now);

        ImageView menuButton = (ImageView)findViewById(R.id.v2_timeline_item_event_menu);
        menuButton.setImageResource(R.drawable.v2_icon_small_menu_gray);
        menu = new PopupMenu(getContext(), menuButton);
        menu.inflate(R.menu.v2_card_rate_us_menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // The null check still guards release builds, where assertions are usually off.
                assert(item != null);
                if (item != null) {
                    switch (item.getItemId()) {
                    case R.id.v2_menu_rate:
                        openRatingPage(getContext());
                        return true;
                    case R.id.v2_menu_remind_me_later:
                        remindLater();
                        return true;
                    }
                }
                // Returning false for unknown ids lets the menu's default handling proceed.
                return false;
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
    }
}

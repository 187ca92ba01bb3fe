/*
 * A savings-milestone row turned into a share prompt. It keeps the base class's bind, savings
 * title and segment, and adds a purple card, a share icon and a popup menu. The menu items share
 * the bound savings, postpone the prompt or mute it through the base class's remindLater and
 * dontShowAgain.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.ByteFormatter;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.UsageEventLogger;

public class TimelineItemShare extends TimelineItemSavingsMilestone {

	PopupMenu popupMenu;

	public TimelineItemShare(Context context) {
		super(context);
	}

	public TimelineItemShare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemShare(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Static so that it can be called without a row. It opens a share chooser with the formatted
	 * savings in the text, logs the click and marks the rate prompt as shared.
	 */
	public static void shareSavings(Context context, long savings) {
		IntentUtils.shareText(
				context,
				context.getString(R.string.v2_charge_up_2_share_chooser_title),
				context.getString(R.string.v2_app_name),
				context.getString(R.string.v2_timeline_card_share_text, ByteFormatter.formatBytes(savings, savings)));
		
		UsageEventLogger.logShareCardClicked();
		RatePromptManager.getInstance(context).markShared();
	}
	
	@Override
	protected void onFinishInflate() {
		// Must run first, because the base class looks up the views and the template that bind
		// relies on.
		super.onFinishInflate();
		
        findViewById(R.id.v2_timeline_item_event_layout).setBackgroundResource(R.drawable.v2_card_arrow_purple);
        ((ImageView)findViewById(R.id.v2_timeline_item_event_icon)).setImageResource(R.drawable.share_32x32);
		((TextView)findViewById(R.id.v2_timeline_item_event_prompt)).setText(R.string.v2_touch_to_share_now);

		ImageView menuButton = (ImageView)findViewById(R.id.v2_timeline_item_event_menu);
		menuButton.setImageResource(R.drawable.v2_icon_small_menu_white);
		// The menu is anchored to the menu button and shown only from that button's click
		// listener.
		popupMenu = new PopupMenu(getContext(), menuButton);
		popupMenu.inflate(R.menu.v2_card_share_menu);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public final boolean onMenuItemClick(MenuItem menuItem) {
				if (menuItem == null) {
					assert(false);
					return false;
				}
				
				switch (menuItem.getItemId()) {
					case R.id.v2_menu_share:
						// Savings are -1 before any bind and can be 0, so sharing happens only for
						// a positive amount.
						long savings = getSavings();
						assert(savings > 0);
						if (savings > 0)
							shareSavings(getContext(), savings);
						break;
					
					case R.id.v2_menu_remind_me_later:
						remindLater();
						break;
					case R.id.v2_menu_dont_show_again:
						dontShowAgain();
						break;
					default:
						// Unknown items return false, so the click is not treated as handled.
						return false;
				}
				
				return true;
			}
		});
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				popupMenu.show();
			}
		});
	}
}

/*
 * A card that shows an app's usage summary through a SummaryCardController tied to a SummaryCard,
 * plus a checkbox saying whether the app is on the block list. onFinishInflate looks up the views,
 * wires the checkbox and its enclosing section, and registers usageListener with
 * ApplicationManager. bind, updateSummary and setAppId use fields set there, so they need
 * inflation to have finished. Checkbox changes made by the user block or unblock the app, while
 * manager updates and setAppId set the checkbox from the block list. A REMOVE action through
 * handleVisibility detaches the controller and unregisters the listener.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.opera.max.R;
import com.opera.max.ui.v2.cards.SavingsFormatListener;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.cards.SummaryCardController;
import com.opera.max.util.TimeRange;
import com.opera.max.util.UsageEventLogger;
import com.opera.max.web.AppEntry;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TimeoutCallback;
import com.opera.max.interop.UpdateListener;

/**
 * Card with an app's summary and a checkbox putting it on the block list. It listens to
 * ApplicationManager from inflation until a REMOVE event.
 */
public class AppDetailsCard2 extends LinearLayout implements UiMarker {

	public AppDetailsCard2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AppDetailsCard2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppDetailsCard2(Context context) {
		super(context);
	}

	private SummaryCard summaryCard;
	private SummaryCardController summaryController;
    CheckBox blockingCheck;

    /**
     * Without REMOVE the manager keeps usageListener, and through it this card, registered after
     * the card is gone.
     */
    public final void handleVisibility(final VisibilityAction action) {
		switch (action) {

		case REMOVE:
			summaryController.detach();
			ApplicationManager.getInstance(getContext()).removeListener(usageListener);
			break;
		case SHOW:
			summaryController.setVisible(true);
			break;
		case HIDE:
			summaryController.setVisible(false);
			break;

		default:
			break;
		}
	}

	public final void bind(final TimeRange range, final TimeoutCallback callback) {
		summaryController.bind(range, callback);
	}

    public final void updateSummary(final int[] brief, final String cornerText, final String detail) {
		summaryCard.setup(brief, summaryController, cornerText, detail);
	}

    AppEntry application;

    /**
     * Re-reads the block list on any manager update; the resulting setChecked goes through the
     * check listener, whose equality test stops it from calling setBlocked again.
     */
    private final UpdateListener usageListener = new UpdateListener() {
    	
    	@Override
    	public final void onUpdate() {
            if (application != null) {
                blockingCheck.setChecked(application.isOnBlockList());
            }
    	}
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        summaryCard = (SummaryCard) findViewById(R.id.v2_card_summary);
		summaryController = new SummaryCardController(getContext());
		summaryController.setCard(summaryCard);

        blockingCheck = (CheckBox) findViewById(R.id.v2_app_daily_blocking_check);

        blockingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton checkView, boolean checked) {
                // Acts only when the new check state differs from the block list, so programmatic
                // setChecked calls from setAppId and usageListener neither change blocking nor log
                // an event.
                if ((application != null) && (application.isOnBlockList() != checked)) {
                    application.setBlocked(checked);
                    if (checked) {
                    	UsageEventLogger.logApplicationBlockedViaAppDetails(application.getRepresentative().getLabel());
                    } else {
                    	UsageEventLogger.logApplicationUnblocked(application.getRepresentative().getLabel());
                    }
                }
            }
        });

        final View blockingLayout = findViewById(R.id.v2_app_daily_blocking_layout);
        blockingLayout.setClickable(true);
        // Handle/reveal tap actions on whole section layout
        blockingLayout.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(final View view) {
            	// A disabled checkbox (special uid or unknown app) also makes taps on the whole
            	// section do nothing.
            	if (blockingCheck.isEnabled()) {
            		blockingCheck.toggle();
            	}
            }} );
        
        ApplicationManager.getInstance(getContext()).addListener(usageListener);
    }

    public void setAppId(final int appId) {
        // -3 is ignored, leaving the card's previous app and checkbox state unchanged.
        if (appId != -3) {
			summaryController.setRangeType(appId);
            // Special uids get no AppEntry, so they and ids the manager can't resolve end in the
            // unchecked, disabled branch.
            application = (ApplicationManager.isSpecialUid(appId)) ? null : ApplicationManager.getInstance(getContext()).getApp(appId);
            if (application == null) {
                blockingCheck.setChecked(false);
                // Deactivate whole section layout
                blockingCheck.setEnabled(false);
            } else {
                blockingCheck.setEnabled(true);
                blockingCheck.setChecked(application.isOnBlockList());
            }
        }
    }

    /**
     * Passes the span start straight to the controller as its time.
     */
    public void setDuration(final long spanStart) {
		summaryController.setTimeMillis(spanStart);
    }

	public void setSummaryCardListener(SavingsFormatListener listener) {
		summaryCard.setListener(listener);
	}
}

package com.opera.max.ui.v2.timeline.cards;

import android.content.Context;

import com.opera.max.R;

/**
 * Front face of EnableSavingsCard: promotes the savings, with one button for photo savings and
 * one for SMS.
 */
public class SavingsPromoView extends GeneralCard {

    public SavingsPromoView(Context context) {
        super(context);
        setTitle(context.getString(R.string.v2_savings_promo_title));
        setContent(context.getString(R.string.v2_savings_promo_message));
    }

    /**
     * The blue button is for photo savings and the grey one is for SMS. Both are set here
     * together.
     */
    public final void setListeners(OnClickListener photoSavingsListener, OnClickListener smsListener) {
        setBlueButton(getContext().getString(R.string.v2_savings_promo_photos), photoSavingsListener);
        setGreyButton(getContext().getString(R.string.v2_savings_promo_sms), smsListener);
    }
}

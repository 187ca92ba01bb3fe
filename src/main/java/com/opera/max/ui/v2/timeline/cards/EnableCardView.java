package com.opera.max.ui.v2.timeline.cards;

import android.content.Context;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.SettingKey;

/**
 * Back face of EnableSavingsCard: says whether savings are on (the inverse of VPN_DIRECT_MODE)
 * and, while they are off, offers a button to turn them on.
 */
public class EnableCardView extends GeneralCard {
    private boolean savingsEnabled;

    public EnableCardView(Context context) {
        super(context);
        // The back face uses only the blue button.
        greyButton.setVisibility(View.GONE);
        update(context);
    }

    public final void setListener(OnClickListener listener) {
        setBlueButton(getContext().getString(R.string.v2_enable), listener);
    }

    public final void update(Context context) {
        // Savings count as on while VPN_DIRECT_MODE is off.
        show(context, !AppSettings.getInstance(context).getOption(SettingKey.VPN_DIRECT_MODE));
    }

    /**
     * Back to the "savings are off" face until the next update.
     */
    public final void reset() {
        // Shows the off face without reading settings, and isSavingsEnabled reports false until
        // the next update.
        show(getContext(), false);
    }

    private void show(Context context, boolean enabled) {
        // Kept in step with the face shown, so isSavingsEnabled always matches what the user sees.
        savingsEnabled = enabled;
        setTitle(context.getString(enabled ? R.string.v2_savings_are_on : R.string.v2_savings_are_off));
        setContent(context.getString(enabled ? R.string.v2_savings_are_on_prompt_timeline : R.string.v2_touch_to_enable_data_savings));
        // The enable button shows only while savings are off.
        blueButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    public final boolean isSavingsEnabled() {
        return savingsEnabled;
    }
}

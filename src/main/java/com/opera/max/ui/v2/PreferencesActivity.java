/*
 * Hosts the settings screen as a SettingsFragment, with a savings on/off switch in the action bar.
 * Before the fragment is attached, onCreate copies the notification state and video quality from
 * AppSettings into the default shared preferences as strings, so the screen opens on the stored
 * values. The switch is rebuilt each time the options menu is created. It is shown on resume,
 * hidden on pause and removed on destroy, and resumed tracks which state applies. Entering and
 * leaving the screen slide horizontally.
 */
package com.opera.max.ui.v2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.opera.max.R;
import com.opera.max.web.VpnPermissionActivity;

public class PreferencesActivity extends VpnPermissionActivity {
    public PreferencesActivity() {
        super(false);
    }

    /**
     * The slide-in animation is applied only when the caller is an Activity.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, PreferencesActivity.class));

        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right_to_left,
                    R.anim.slide_out_right_to_left);
        }
    }

    /**
     * The video list preference holds indices; the stored VIDEO_QUALITY value equals its index.
     */
    static Integer videoQualityValue(Integer index) {
        return index;
    }

    /**
     * An identity mapping, the reverse of videoQualityValue.
     */
    static int videoQualityIndex(int quality) {
        return quality;
    }

    private boolean resumed;
    private SavingsOnOffButton savingsSwitch;

    /**
     * Does nothing until the options menu has created the switch.
     */
    private void applyState(VisibilityAction action) {
        if (savingsSwitch != null) {
            savingsSwitch.applyVisibility(action);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(
                R.anim.slide_in_left_to_right,
                R.anim.slide_out_left_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        AppSettings settings = AppSettings.getInstance(this);
        // Stored as decimal strings; for example, state 2 becomes "2".
        editor.putString(
                "v2_prefs_basic_notifications",
                Integer.toString(settings.getIntOption(IntSettingKey.MASTER_NOTIFICATION_STATE)));

        editor.putString(
                "v2_pref_basic_video_savings",
                Integer.toString(videoQualityIndex(AppSettings.getInstance(this).getIntOption(IntSettingKey.VIDEO_QUALITY))));
        // commit writes at once, so the values are in place before the fragment below is created.
        editor.commit();

        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the menu is built again, the old switch is hidden if visible and then removed
        // before a new one is taken from the freshly inflated action view.
        if (savingsSwitch != null) {
            if (resumed) {
                savingsSwitch.applyVisibility(VisibilityAction.HIDE);
            }

            savingsSwitch.applyVisibility(VisibilityAction.REMOVE);
            savingsSwitch = null;
        }

        getMenuInflater().inflate(R.menu.v2_pref_menu, menu);

        View savingsView = menu.findItem(R.id.v2_menu_item_savings).getActionView();
        savingsSwitch =
                (SavingsOnOffButton) savingsView.findViewById(R.id.v2_switch_savings);

        savingsSwitch.setVpnPreparation(this);

        // Adds extra right padding on top of the switch's existing padding.
        int paddingRight = getResources()
                .getDimensionPixelOffset(R.dimen.v2_padding_switch_savings_no_overlay_menu_right);

        savingsSwitch.setPadding(
                savingsSwitch.getPaddingLeft(),
                savingsSwitch.getPaddingTop(),
                savingsSwitch.getPaddingRight() + paddingRight,
                savingsSwitch.getPaddingBottom());

        // If the menu is built after onResume, this call makes the new switch visible without
        // waiting for another resume.
        if (resumed) {
            savingsSwitch.applyVisibility(VisibilityAction.SHOW);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        applyState(VisibilityAction.REMOVE);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item != null) {
            switch (item.getItemId()) {
            // The up arrow calls finish, so the reverse slide set there plays.
            case android.R.id.home:
                handled = true;
                finish();
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        applyState(VisibilityAction.HIDE);
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch is shown before the flag is set; onCreateOptionsMenu reads the flag to pick
        // the state for a rebuilt switch.
        applyState(VisibilityAction.SHOW);
        resumed = true;
    }
}

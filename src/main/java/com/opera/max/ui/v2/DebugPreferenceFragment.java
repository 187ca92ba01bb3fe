/*
 * Builds a debug settings screen in code with two categories. The first holds check boxes that
 * read and write static flag fields. The second holds click rows that each open one dialog,
 * activity, toast or first-run screen on demand. Two helpers make non-persistent preferences and
 * wire their listeners, and onCreate assembles the hierarchy and installs it last. No preference
 * is saved, so each check box starts from its flag value every time the fragment is created and
 * changes reach the flag only through the callback.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.opera.max.R;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogDisableTetheringProgress;
import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.web.DataReminder;

public final class DebugPreferenceFragment extends PreferenceFragment {

    /**
     * Makes a titled row that only reacts to clicks; with persistence off it has no stored value,
     * so no key is needed.
     */
    private Preference createClickPreference(int titleRes, Preference.OnPreferenceClickListener listener) {
        Preference preference = new Preference(getActivity());
        preference.setPersistent(false);
        preference.setTitle(titleRes);
        preference.setOnPreferenceClickListener(listener);
        return preference;
    }

    /**
     * The box starts from the on argument rather than stored preferences, because persistence is
     * off, and each change is passed to the callback.
     */
    private Preference createCheckPreference(int titleRes, boolean on, final BooleanCallback callback) {
        CheckBoxPreference preference = new CheckBoxPreference(getActivity());
        preference.setPersistent(false);
        preference.setTitle(titleRes);
        preference.setChecked(on);
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A CheckBoxPreference reports its new value as a Boolean, which is unboxed here;
                // the listener runs before the box updates its checked state.
                callback.onValueChanged((Boolean) newValue);
                // Returning true accepts the change so the box toggles; false would leave it
                // unchanged.
                return true;
            }
        });

        return preference;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so the anonymous listeners below can capture it when they launch screens.
        final Activity activity = getActivity();

        // The root screen comes from the fragment's preference manager, so it is tied to that
        // manager from the start.
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(activity);

        PreferenceCategory statesCategory = new PreferenceCategory(activity);
        statesCategory.setTitle(R.string.v2_label_ui_debug_states);
        // The first category uses its own layout resource; the second uses the shared category
        // layout.
        statesCategory.setLayoutResource(R.layout.v2_pref_first_category_layout);
        PreferenceCategory popupsCategory = new PreferenceCategory(activity);
        popupsCategory.setTitle(R.string.v2_label_ui_debug_popups);
        popupsCategory.setLayoutResource(R.layout.v2_pref_category_layout);

        // Both categories join the screen before they receive children, so each child is attached
        // to a group that already has the screen's preference manager.
        preferenceScreen.addPreference(statesCategory);
        preferenceScreen.addPreference(popupsCategory);

        // Each state check box mirrors one static flag: the checked state is read once here, and
        // toggling writes the new value straight back to that field.
        statesCategory.addPreference(createCheckPreference(R.string.v2_label_ui_debug_rate_us_card, StubFlags.flagA,
                new BooleanCallback() {
                    @Override
                    public void onValueChanged(boolean on) {
                        StubFlags.flagA = on;
                    }
                }));

        // Same wiring for the second flag; the static field is the only store for the value.
        statesCategory.addPreference(createCheckPreference(R.string.v2_label_ui_debug_share_card, StubFlags.flagB,
                new BooleanCallback() {
                    @Override
                    public void onValueChanged(boolean on) {
                        StubFlags.flagB = on;
                    }
                }));

        statesCategory.addPreference(createCheckPreference(R.string.v2_label_ui_debug_quick_discharge, StubFlags.flagC,
                new BooleanCallback() {
                    @Override
                    public void onValueChanged(boolean on) {
                        StubFlags.flagC = on;
                    }
                }));

        // Every click row below returns true from its listener, marking the click as handled; this
        // first one starts an activity through an explicit intent.
        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_vpn_not_supported_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(activity, VpnNotSupportedActivity.class);
                activity.startActivity(intent);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_vpn_approval_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This dialog is opened through a static helper that takes the activity, not
                // through an intent built here.
                DialogVpnApproval.launch(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_savings_off_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Like the first row, this starts an activity through an explicit intent with no
                // extras.
                Intent intent = new Intent(activity, SavingsOffActivity.class);
                activity.startActivity(intent);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_out_of_charge_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Started through the activity class's own static start method, which takes the
                // calling activity.
                OutOfChargeDialogActivity.start(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_force_update_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ForceUpdateActivity.start(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_ipv6_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                IPv6DialogActivity.startForced(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_no_savings_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NoSavingsInfoHelper.showNoSavingsInfo(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_tethering_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The same class serves this dialog row and the toast row further down, through
                // showDialog and showToast.
                DialogTetheringActivated.showDialog(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_disable_tethering_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogDisableTethering.launch(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_disable_tethering_progress_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogDisableTetheringProgress.launch(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_tethering_toast, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogTetheringActivated.showToast(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_app_blocked_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This row calls showIfBlocked, while the next row calls showNextBlocked on the
                // same class.
                AppBlockedDialogActivity.showIfBlocked(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_app_blocked_toast, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppBlockedDialogActivity.showNextBlocked(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_disconnected_reminder, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The reminder comes from DataReminder in the web package, with the activity
                // passed as its context.
                DataReminder.showReminder(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_fre, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The three first-run rows call startForOem with the argument pairs false/false,
                // false/true and true/false, matching their titles in that order.
                FirstRunActivity.startForOem(activity, false, false);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_fre_no_savings, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FirstRunActivity.startForOem(activity, false, true);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_fre_oem, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FirstRunActivity.startForOem(activity, true, false);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_fra_connecting, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The remaining first-run rows use separate static entry points on FirstRunScreen,
                // one for each state shown.
                FirstRunScreen.start(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_fra_geo_ip_blocked, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FirstRunScreen.startGeoIpBlocked(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_fra_network_error, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FirstRunScreen.startNetworkError(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_fra_reached_capacity_first, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The two reached-capacity rows differ only in the boolean passed: true for the
                // row titled as the first case, false for the other.
                FirstRunScreen.startReachedCapacity(activity, true);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_fra_reached_capacity, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FirstRunScreen.startReachedCapacity(activity, false);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_xposed_warning_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Calls showDialog directly, which skips the traffic, class and duplicate checks
                // that showIfNeeded applies.
                XposedWarningDialog.showDialog(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_adblock_warning_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AdblockWarningDialog.showWarning(activity);
                return true;
            }
        }));

        popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_overlay_warning_dialog, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                OverlayWarningDialog.showDialog(activity, null);
                return true;
            }
        }));
        // Installed only after every preference has been added, so the screen appears complete.
        setPreferenceScreen(preferenceScreen);
    }
}

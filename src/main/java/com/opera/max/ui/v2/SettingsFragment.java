/*
 * Settings screen built from three preference XML resources. The video quality and notification
 * choices are parsed and written to AppSettings. Their list summaries change only when that write
 * succeeded, and the video summary carries an extra note after a blank line. The help and about
 * entries open the feedback, introduction, FAQ and license screens, and the version entry shows
 * the installed package's version name.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.opera.max.R;
import com.opera.max.util.IntentUtils;

@SuppressWarnings("deprecation")
public final class SettingsFragment extends PreferenceFragment {
    /**
     * Sets a ListPreference's summary to the entry label that matches newValue, with
     * additionalInfo appended when it is non-null. Other preference types, values that are not
     * strings, and values missing from the list leave the summary unchanged.
     */
    static void updateSummary(Preference preference, Object newValue, String additionalInfo) {
        if (preference instanceof ListPreference && newValue instanceof String) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue((String) newValue);

            assert index >= 0 && index < listPreference.getEntries().length;

            if (index >= 0 && index < listPreference.getEntries().length) {
                CharSequence text = listPreference.getEntries()[index];

                // If the entry label is null, the summary is just the extra info.
                if (additionalInfo != null) {
                    if (text != null) {
                        text = text.toString() + additionalInfo;
                    } else {
                        text = additionalInfo;
                    }
                }

                listPreference.setSummary(text);
            }
        }
    }

    /**
     * Parses newValue as an int and stores it as the master notification state. An unparsable
     * string writes the current stored value back unchanged. Returns false without storing
     * anything when the value is not a String or peekInstance yields null.
     */
    static boolean saveMasterNotification(Object newValue) {
        AppSettings settings = AppSettings.peekInstance();
        assert newValue instanceof String && settings != null;

        if (newValue instanceof String && settings != null) {
            // Starts from the stored value, so a parse failure falls back to it.
            int currentState = settings.getIntOption(IntSettingKey.MASTER_NOTIFICATION_STATE);
            try {
                Integer newState = Integer.valueOf((String) newValue);
                currentState = newState.intValue();
            } catch (NumberFormatException e) {}

            settings.setIntOption(IntSettingKey.MASTER_NOTIFICATION_STATE, currentState);
            return true;
        }

        return false;
    }

    /**
     * Follows the same flow as saveMasterNotification, except that the parsed list value is
     * converted by PreferencesActivity.videoQualityValue before it is stored.
     */
    static boolean saveVideoQuality(Object newValue) {
        AppSettings settings = AppSettings.peekInstance();
        assert newValue instanceof String && settings != null;

        if (newValue instanceof String && settings != null) {
            int currentQuality = settings.getIntOption(IntSettingKey.VIDEO_QUALITY);

            try {
                Integer newQuality = PreferencesActivity.videoQualityValue(Integer.valueOf((String) newValue));
                currentQuality = newQuality.intValue();
            } catch (NumberFormatException e) {}

            settings.setIntOption(IntSettingKey.VIDEO_QUALITY, currentQuality);
            return true;
        }

        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_basic);
        addPreferencesFromResource(R.xml.pref_help);
        addPreferencesFromResource(R.xml.pref_about);

        // Note appended after a blank line to every video quality summary.
        final String videosSummary = "\n\n" + getString(R.string.v2_pref_basic_video_savings_note);
        Preference preference = findPreference("v2_pref_basic_video_savings");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public final boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean saved = saveVideoQuality(newValue);
                // The summary changes only after a successful store. Returning saved tells the
                // framework whether to accept the new value.
                if (saved)
                {
                    updateSummary(pref, newValue, videosSummary);
                }
                return saved;
            }
        });

        // The initial summary is built from the stored quality, mapped back with videoQualityIndex
        // to the list value that updateSummary looks up.
        AppSettings settings = AppSettings.getInstance(getActivity());
        int videoQualityIndex = PreferencesActivity.videoQualityIndex(settings.getIntOption(IntSettingKey.VIDEO_QUALITY));
        updateSummary(preference, Integer.toString(videoQualityIndex), videosSummary);

        preference = findPreference("v2_prefs_basic_notifications");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public final boolean onPreferenceChange(Preference pref, Object newValue) {
                boolean saved = saveMasterNotification(newValue);
                if (saved)
                {
                    // Notification entries get no extra note.
                    updateSummary(pref, newValue, null);
                }
                return saved;
            }
        });

        preference = findPreference("v2_pref_help_report_problem");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public final boolean onPreferenceClick(Preference pref) {
                FeedbackExperienceActivity.start(getActivity());
                return true;
            }
        });

        preference = findPreference("v2_pref_help_introduction");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public final boolean onPreferenceClick(Preference pref) {
                FirstRunActivity.start(getActivity());
                return true;
            }
        });

        preference = findPreference("v2_pref_help_faq");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public final boolean onPreferenceClick(Preference pref) {
                Activity activity = getActivity();
                assert activity != null;
                // Without an attached activity the page is not opened, and returning false reports
                // the click as unhandled.
                if (activity != null)
                {
                    IntentUtils.openUrl(getActivity(), "http://www.vendor.example/help/max/faq");
                }
                return activity != null;
            }
        });

        preference = findPreference("v2_pref_about_third_party_licenses");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public final boolean onPreferenceClick(Preference pref) {
                ThirdPartyActivity.start(getActivity());
                return true;
            }
        });

        // If the package lookup fails, the error is printed and the version entry keeps its
        // default summary.
        Context context = getActivity();
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            preference = findPreference("v2_pref_about_version");
            preference.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

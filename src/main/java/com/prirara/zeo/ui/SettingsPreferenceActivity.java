/*
 * Shows the app's settings screen. The activity installs PrefsFragment, which loads the preference
 * XML and keeps each entry's summary in step with its stored value. The fragment listens for
 * shared preference changes only between onResume and onPause, and each change reruns
 * displayUpdatedValue. That method refreshes the optimization list summary and the three
 * audio-processing checkboxes. A separate listener on the list sets its summary at the moment the
 * user picks a new entry.
 */
package com.prirara.zeo.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.prirara.zeo.R;
import com.prirara.zeo.utils.Helper;

public class SettingsPreferenceActivity extends PreferenceActivity {

    /**
     * Keys of the three checkbox preferences. They are used both to find the preferences on screen
     * and to read their stored values, so they must match the keys in the preference XML.
     */
    public static String PREF_ECHO = "echo";
    public static String PREF_NOISE = "noise";
    public static String PREF_GAINT = "gaint";

    public static class PrefsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preference);

            // Show the selected entry as the summary of the optimization list
            ListPreference optimizationPref = (ListPreference) findPreference("optimization");
            // Runs before the new value is saved, so the summary is taken from newValue rather
            // than the stored value; returning true lets the change be stored.
            optimizationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference lp = (ListPreference) preference;
                    // Searches the entry values for the chosen one; if none matches, the index
                    // stays 0 and the first entry's label is shown.
                    int prefIndex = 0;
                    for (int i = 0; i < lp.getEntryValues().length; i++) {
                        if (lp.getEntryValues()[i].equals(newValue.toString())) {
                            prefIndex = i;
                            break;
                        }
                    }
                    preference.setSummary(lp.getEntries()[prefIndex]);
                    return true;
                }
            });

            // Fills in the summaries once at creation, since the change listener is not registered
            // until onResume.
            displayUpdatedValue(getPreferenceScreen().getSharedPreferences());
        }

        /**
         * Pairs with the registration in onResume, so no change callbacks reach the fragment while
         * it is paused.
         */
        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            displayUpdatedValue(sharedPreferences);
        }

        private void displayUpdatedValue(SharedPreferences sharedPreferences) {
            // Skips the refresh when the fragment is not attached to its activity.
            if (isAdded()) {
                ListPreference optimizationPref = (ListPreference) findPreference("optimization");

                CharSequence summary;
                // With nothing stored, the value is set to "2" and the second entry's label is
                // used directly. Otherwise the stored value is read as a one-based position, so
                // "3" selects entries[2]. A value that is not a number, or is past the end of the
                // list, throws here.
                if (optimizationPref.getValue() == null) {
                    optimizationPref.setValue("2");
                    summary = optimizationPref.getEntries()[1];
                } else {
                    summary = optimizationPref.getEntries()[Integer.parseInt(optimizationPref.getValue()) - 1];
                }

                optimizationPref.setSummary(summary);

                CheckBoxPreference echo = (CheckBoxPreference) findPreference(SettingsPreferenceActivity.PREF_ECHO);
                CheckBoxPreference noise = (CheckBoxPreference) findPreference(SettingsPreferenceActivity.PREF_NOISE);
                CheckBoxPreference gaint = (CheckBoxPreference) findPreference(SettingsPreferenceActivity.PREF_GAINT);

                // Each flag defaults to true, so a key that was never saved shows as checked with
                // the summary "Enabled". The checkbox state is also set from the stored value so
                // the screen matches it.
                if (sharedPreferences.getBoolean(SettingsPreferenceActivity.PREF_ECHO, true)) {
                    echo.setChecked(true);
                    echo.setSummary("Enabled");
                } else {
                    echo.setChecked(false);
                    echo.setSummary("Select AcousticEchoCanceler");
                }

                if (sharedPreferences.getBoolean(SettingsPreferenceActivity.PREF_NOISE, true)) {
                    noise.setChecked(true);
                    noise.setSummary("Enabled");
                } else {
                    noise.setChecked(false);
                    noise.setSummary("Select Noise Suppressor");
                }

                if (sharedPreferences.getBoolean(SettingsPreferenceActivity.PREF_GAINT, true)) {
                    gaint.setChecked(true);
                    gaint.setSummary("Enabled");
                } else {
                    gaint.setChecked(false);
                    gaint.setSummary("Select AutomaticGainControl");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow and tints the action bar with the color from Helper.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Helper.getActionBarHeaderColor()));
        // Puts the fragment in place of the activity's content view; replace leaves only this
        // fragment there.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
    }
}

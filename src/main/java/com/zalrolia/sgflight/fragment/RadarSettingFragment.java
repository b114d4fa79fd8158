/*
 * Shows the radar settings stored in SGFPrefsFile and keeps the summaries of its three list
 * preferences showing the label of the selected value. onCreate sets each summary from the current
 * entry and registers the fragment as listener. onPreferenceChange maps the new value to its label
 * before it is saved.
 */
package com.zalrolia.sgflight.fragment;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;

import com.zalrolia.sgflight.R;

public class RadarSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("SGFPrefsFile");
		addPreferencesFromResource(R.xml.setting_radar);

		ListPreference pref = (ListPreference)findPreference("radar_addition");
		pref.setOnPreferenceChangeListener(this);
		pref.setSummary(pref.getEntry());

		pref = (ListPreference)findPreference("radar_altitude_unit");
		pref.setOnPreferenceChangeListener(this);
		pref.setSummary(pref.getEntry());

		pref = (ListPreference)findPreference("radar_speed_unit");
		pref.setOnPreferenceChangeListener(this);
		pref.setSummary(pref.getEntry());
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.getKey().equals("radar_addition") || preference.getKey().equals("radar_altitude_unit") || preference.getKey().equals("radar_speed_unit")){
			ListPreference lp = ((ListPreference) preference);
			// Example: a newValue that is the second entry value gives index 1, and the summary
			// becomes the second label; an unknown value gives -1 and leaves the summary as it
			// was.
			int index = lp.findIndexOfValue((String)newValue);
			CharSequence[] preferenceList = lp.getEntries();
			if (index >= 0) {
				preference.setSummary(preferenceList[index]);
			}
		}
		// Always accepts the change, including keys not named above.
		return true;
	}
}

/*
 * Shows the top-level settings menu from R.xml.setting_menu, with its preferences stored in
 * SGFPrefsFile.
 */
package com.zalrolia.sgflight.fragment;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.zalrolia.sgflight.R;

public class SettingFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("SGFPrefsFile");
		addPreferencesFromResource(R.xml.setting_menu);
	
	}
}

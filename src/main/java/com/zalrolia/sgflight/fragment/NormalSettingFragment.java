/*
 * Binds the general settings screen to the SGFPrefsFile preferences and keeps its labels in step
 * with the stored values. onCreate loads the layout, sets the language title from the saved "lang"
 * value and fills the default page summary with its current entry. It also wires a reset dialog
 * that writes fixed colours into the five colour pickers. onPreferenceChange repeats the same
 * title and summary mapping whenever the user picks a new value, and it always accepts the value.
 */
package com.zalrolia.sgflight.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.zalrolia.sgflight.R;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class NormalSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name must be set before addPreferencesFromResource so that the loaded
		// preferences read and write SGFPrefsFile, the same file read directly on the next lines.
		getPreferenceManager().setSharedPreferencesName("SGFPrefsFile");
		addPreferencesFromResource(R.xml.setting_normal);
		
		// Any stored value other than "tc" or "cn", including the default "en", falls through to
		// the English title below.
		String lang = getActivity().getSharedPreferences("SGFPrefsFile", android.content.Context.MODE_PRIVATE).getString("lang", "en");
		ListPreference langpref = (ListPreference)findPreference("lang");
        if("com.zalrolia.sgflight".contains("pro")) {
			findPreference("extra_info").setEnabled(true);
        }
		if(lang.equals("tc")){
			langpref.setTitle(getString(R.string.tc));
		}
		else if(lang.equals("cn")){
			langpref.setTitle(getString(R.string.cn));
		}
		else {
			langpref.setTitle(getString(R.string.en));
		}
		
		langpref.setOnPreferenceChangeListener(this);
		Preference resetcolorpref = (Preference)findPreference("reset_color");
		resetcolorpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) { 
				new AlertDialog.Builder(getActivity())
			    .setTitle(R.string.reset_color)
			    .setMessage(R.string.reset_color)
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        // Each picker receives a fixed ARGB value through onColorChanged, as if the
			        // user had chosen it; Cancel closes the dialog without touching them.
			        public void onClick(DialogInterface dialog, int which) { 
			        	((ColorPickerPreference) findPreference("normal_color")).onColorChanged(0xffffffff);
			        	((ColorPickerPreference) findPreference("delay_color")).onColorChanged(0xffff0000);
			        	((ColorPickerPreference) findPreference("arrived_color")).onColorChanged(0xff66ff00);
			        	((ColorPickerPreference) findPreference("arrived_delay_color")).onColorChanged(0xffffe100);
			        	((ColorPickerPreference) findPreference("warning_color")).onColorChanged(0xffff7c00);
			        	
			        }
			     })
			    .setNegativeButton(R.string.cancel, null).show();
				
				// Returning true marks the click as handled.
				return true;
            }
		});

		ListPreference defaultpagepref = (ListPreference)findPreference("default_page");
		defaultpagepref.setOnPreferenceChangeListener(this);	
		// The summary starts as the label of the current value; later changes are mirrored in
		// onPreferenceChange.
		defaultpagepref.setSummary(defaultpagepref.getEntry());
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The listener runs before the new value is stored, so the title is taken from newValue
		// rather than from the preference's current value.
		if(preference.getKey().equals("lang")){
			if(newValue.equals("tc")){
				preference.setTitle(getString(R.string.tc));
			}
			else if(newValue.equals("cn")){
				preference.setTitle(getString(R.string.cn));
			}
			else {
				preference.setTitle(getString(R.string.en));
			}
		}
		else if(preference.getKey().equals("default_page")){		
			ListPreference lp = ((ListPreference) preference);
			// findIndexOfValue gives -1 when newValue is not among the entry values, and then the
			// old summary is left in place.
			int index = lp.findIndexOfValue((String)newValue);
			CharSequence[] preferenceList = lp.getEntries();
			
			if (index >= 0) {
				preference.setSummary(preferenceList[index]);
			}
		}
		
		// Returning true lets the preference store newValue.
		return true;
	}
}

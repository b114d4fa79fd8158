/*
 * Saves the chosen entry value as an int in SharedPreferences, while ListPreference itself keeps
 * working with strings.
 */
package com.zalrolia.util.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose entry values are numbers, stored as an int (read with getInt).
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// A null value stores nothing. "15" is saved as int 15, and an entry value that is not a
		// number makes parseInt throw.
		return value != null && persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Without this check, an unset key would read back as "0" instead of the caller's default.
		if (!getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		return String.valueOf(getPersistedInt(0));
	}
}

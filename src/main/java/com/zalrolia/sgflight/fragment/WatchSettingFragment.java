/*
 * Sets up the watch settings page stored in SGFPrefsFile. onCreate fills the "ringtone" list with
 * the internal notification sounds that queryNotificationSounds finds through a MediaStore query,
 * whose filter comes from buildSelection. The system default notification sound is placed first.
 * Changing "update_interval" stops and starts FlightMonitoringService again if it is running, and
 * any other change is accepted with no further work.
 */
package com.zalrolia.sgflight.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.preference.PreferenceFragment;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.service.FlightMonitoringService;
import com.zalrolia.sgflight.util.FlightUtils;

public class WatchSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("SGFPrefsFile");
		addPreferencesFromResource(R.xml.setting_watch);
		
		if("com.zalrolia.sgflight".contains("pro")) {
			findPreference("timeChange").setEnabled(true);
		}

		findPreference("update_interval").setOnPreferenceChangeListener(this);

		ListPreference pref = (ListPreference)findPreference("ringtone");
		Cursor ringToneCursor = queryNotificationSounds();
		// One extra slot holds the default sound: with 3 sounds both arrays have length 4.
		CharSequence[] entries = new CharSequence[ringToneCursor.getCount()+1];
		CharSequence[] entriesValues = new CharSequence[ringToneCursor.getCount()+1];

		entries[0] = "Default";
		entriesValues[0] = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

		// The cursor starts before the first row, so moveToNext visits positions 0, 1, 2, … and
		// each is stored one slot later; with 3 rows, positions 0–2 fill slots 1–3.
		while (!ringToneCursor.isAfterLast() && ringToneCursor.moveToNext()) {
			int index = ringToneCursor.getPosition();
			// Columns 0 and 1 are _ID and TITLE, following the projection order in
			// queryNotificationSounds.
			String name = ringToneCursor.getString(1);
			// The stored value is the content URI of the sound row, built from the internal audio
			// URI plus its id.
			Uri soundUri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringToneCursor.getLong(0));

			entries[index+1] = name;
			entriesValues[index+1] = soundUri.toString();
		}
		ringToneCursor.close();

		pref.setEntries(entries);
		pref.setEntryValues(entriesValues);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.getKey().equals("update_interval")){
			// A service that is not running is left stopped; only a running one is stopped and
			// started again.
			if (FlightUtils.isServiceRunning(getActivity())) {
				Intent intent = new Intent(getActivity(), FlightMonitoringService.class);
				getActivity().getApplicationContext().stopService(intent);

				if (android.os.Build.VERSION.SDK_INT >= 26) {
					getActivity().getApplicationContext().startForegroundService(intent);
				} else {
					getActivity().getApplicationContext().startService(intent);
				}
			}
		}
		return true;
	}

	private Cursor queryNotificationSounds() {
		Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

		String[] cursor_cols = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY};
		String where = buildSelection(MediaStore.Audio.Media.IS_NOTIFICATION);
		ContentResolver resolver = getActivity().getContentResolver();

		// Rows are sorted by TITLE_KEY, so the list follows the sound titles.
		return resolver.query(uri, cursor_cols, where, null, MediaStore.Audio.Media.TITLE_KEY);
	}
	private String buildSelection(String... cols){
		// Columns are joined in reverse order; only the first column is written without "=1".
		// Trace: ("a") gives "(a)" and ("a","b") gives "(b=1 or a)". No columns gives null, which
		// is a query with no filter.
		if (cols.length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("(");

			int i;
			for (i = cols.length-1; i > 0; --i) {
				sb.append(cols[i]).append("=1 or ");
			}
			sb.append(cols[0]).append(")");
			return sb.toString();
		} else {
			return null;
		}
	}
}

/*
 * Shows the advanced settings screen and reacts to its changes. Toggling the reminder schedules or
 * cancels an alarm broadcast, and the filter preferences get summaries that count their selected
 * airlines. The airline list from AirlineLoader fills the airline_filter choices through
 * populateAirlineFilter, and a dialog resets all four filters. Values set from code do not reach
 * onPreferenceChange, so each place that sets a value also refreshes its summary by hand.
 */
package com.zalrolia.sgflight.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.loader.AirlineLoader;
import com.zalrolia.sgflight.model.Airline;
import com.zalrolia.util.widget.ListPreferenceMultiSelect;

import java.util.List;

public class AdvanceSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, LoaderManager.LoaderCallbacks<List<Airline>> {

	public void onLoadFinished(Loader<List<Airline>> loader, List<Airline> data) {
		populateAirlineFilter(loader, data);
	}

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// SGFPrefsFile rather than the default shared preferences file.
		getPreferenceManager().setSharedPreferencesName("SGFPrefsFile");
		addPreferencesFromResource(R.xml.setting_advance);

		Preference pref = findPreference("reminder");
		pref.setOnPreferenceChangeListener(this);

		if ("com.zalrolia.sgflight".contains("pro")) {
			getLoaderManager().initLoader(0, null, this);

			ListPreference lstPref = (ListPreference) findPreference("flight_filter");
			lstPref.setOnPreferenceChangeListener(this);
			lstPref.setSummary(lstPref.getEntry()); // show value summary

			lstPref.setEnabled(true);
			findPreference("filter_codeshare").setEnabled(true);

			EditTextPreference filter = (EditTextPreference) findPreference("cargo_airline_filter");
			filter.setEnabled(true);
			filter.setOnPreferenceChangeListener(this);
			// Counts non-blank comma-separated codes. For example, "AB, ,CD," splits into "AB", "
			// " and "CD" because split drops the trailing empty piece; the blank one is skipped,
			// giving 2. A null text leaves the summary as it is.
			int selected = 0;
			if (filter.getText() != null) {
				for (String enabledStr : filter.getText().split(",")) {
					if (!enabledStr.trim().isEmpty()) {
						++selected;
					}
				}
				filter.setSummary(getString(R.string.airline_selected, selected));
			}

			filter = (EditTextPreference) findPreference("airline_filter_manual");
			filter.setEnabled(true);
			filter.setOnPreferenceChangeListener(this);
			selected = 0;
			if (filter.getText() != null) {
				for (String enabledStr : filter.getText().split(",")) {
					if (!enabledStr.trim().isEmpty()) {
						++selected;
					}
				}
				filter.setSummary(getString(R.string.airline_selected, selected));
			}

			ListPreferenceMultiSelect multiSelPref = (ListPreferenceMultiSelect) findPreference("airline_filter");
			multiSelPref.setSummary(getString(R.string.airline_selected, multiSelPref.countSelected(multiSelPref.getValue())));

			pref = findPreference("reset_filter");
			pref.setEnabled(true);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.reset_filter).setMessage(R.string.reset_filter).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Setting values directly does not call onPreferenceChange, so each
							// summary is updated by hand right after its value is cleared.
							ListPreference pref = (ListPreference) findPreference("flight_filter");
							pref.setValue("all");
							pref.setSummary(pref.getEntry());

							ListPreferenceMultiSelect multi = (ListPreferenceMultiSelect) findPreference("airline_filter");
							multi.setValue("");
							multi.setSummary(getString(R.string.airline_selected, multi.countSelected(multi.getValue())));
							multi.resetChecked();

							EditTextPreference editpref = (EditTextPreference) findPreference("airline_filter_manual");
							editpref.setText("");
							editpref.setSummary(getString(R.string.airline_selected, 0));

							editpref = (EditTextPreference) findPreference("cargo_airline_filter");
							editpref.setText("");
							editpref.setSummary(getString(R.string.airline_selected, 0));

						}

					}).setNegativeButton(R.string.cancel, null).show();
					return true;
				}
			});
		}

	}

	/**
	 * Runs before the new value is stored, which is why summaries are built from newValue instead
	 * of the preference's current value. Returning true for every key lets each change be saved.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("reminder")) {
			Intent myIntent;

			if ((Boolean) newValue) {
				findPreference("reminder_time").setEnabled(true);
				myIntent = new Intent("com.zalrolia.sgflight.receiver.ReminderReceiver.REMINDER_ACTION");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, myIntent, 0);

				// 1000 * 60 * 15 + 1 is 900,001 ms, a quarter hour plus one millisecond. It is
				// added to elapsedRealtime with a wakeup alarm type, so the device wakes when the
				// alarm is due; a single alarm is set, not a repeating one.
				int triggerInterval = (1000 * 60 * 15) + 1;
				AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				// From API 23, setAndAllowWhileIdle lets the alarm fire during Doze. From API 19,
				// plain set() is inexact, so setExact keeps the timing; older versions use set().
				if (Build.VERSION.SDK_INT >= 23) {
					alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerInterval, pendingIntent);
				} else if (Build.VERSION.SDK_INT >= 19) {
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerInterval, pendingIntent);
				} else {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerInterval, pendingIntent);
				}
			}
			else {
				// Turning the reminder off disables reminder_time; turning it on enables it again.
				findPreference("reminder_time").setEnabled(false);
				// The PendingIntent is rebuilt with the same action, request code 0 and flags so
				// it matches the one scheduled above, which AlarmManager.cancel needs in order to
				// find it.
				myIntent = new Intent("com.zalrolia.sgflight.receiver.ReminderReceiver.REMINDER_ACTION");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, myIntent, 0);

				AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			}
		}
		else if (preference.getKey().equals("flight_filter")) {
			ListPreference listPref = (ListPreference) preference;
			// findIndexOfValue returns -1 for a value that is not among the entry values, which
			// leaves the summary empty.
			int prefIndex = listPref.findIndexOfValue((String) newValue);
			CharSequence[] entries = ((ListPreference) preference).getEntries();

			listPref.setSummary(prefIndex >= 0 ? entries[prefIndex] : null);
		}
		else if (preference.getKey().equals("airline_filter")) {
			ListPreferenceMultiSelect listPref = (ListPreferenceMultiSelect) preference;
			listPref.setSummary(getString(R.string.airline_selected, listPref.countSelected((String) newValue)));
		}
		else if (preference.getKey().equals("airline_filter_manual")) {
			EditTextPreference filter = (EditTextPreference) preference;

			// A null value keeps the previous summary; counting follows the same non-blank rule as
			// in onCreate.
			if (newValue != null) {
				int selected = 0;
				for (String enabledStr : ((String) newValue).split(",")) {
					if (!enabledStr.trim().isEmpty()) {
						++selected;
					}
				}
				filter.setSummary(getString(R.string.airline_selected, selected));
			}
		}
		else if (preference.getKey().equals("cargo_airline_filter")) {
			EditTextPreference filter = (EditTextPreference) preference;

			if (newValue != null) {
				int selected = 0;
				for (String enabledStr : ((String) newValue).split(",")) {
					if (!enabledStr.trim().isEmpty()) {
						++selected;
					}
				}
				filter.setSummary(getString(R.string.airline_selected, selected));
			}
		}

		return true;
	}

	@Override
	public Loader<List<Airline>> onCreateLoader(int id, Bundle args) {
		return new AirlineLoader(getActivity());
	}

	@Override
	public void onLoaderReset(final Loader<List<Airline>> loader) {
	}

	/**
	 * Builds parallel arrays of shown labels "code - name" and stored values "code", so an airline
	 * with code "AB" is listed as "AB - " plus its name and saves "AB". An empty list leaves the
	 * preference as it was; the preference is enabled and listened to only once choices exist.
	 */
	public void populateAirlineFilter(final Loader<List<Airline>> loader, final List<Airline> results) {
		if (results.size() > 0) {
			String[] entries = new String[results.size()];
			String[] entryValues = new String[results.size()];

			for (int i = 0; i < results.size(); ++i) {
				Airline airline = results.get(i);

				entries[i] = airline.getCode() + " - " + airline.getName();
				entryValues[i] = airline.getCode();
			}

			ListPreference lstPref = (ListPreference) findPreference("airline_filter");
			lstPref.setEntries(entries);
			lstPref.setEntryValues(entryValues);
			lstPref.setEnabled(true);
			lstPref.setOnPreferenceChangeListener(this);
		}
	}
}

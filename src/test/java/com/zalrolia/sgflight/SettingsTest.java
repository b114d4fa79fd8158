/*
 * Drives SettingActivity, which shows one PreferenceFragment picked by the "page" extra: null for
 * the menu, or "normal", "watch", "advance" or "radar". open builds the screen and stores its
 * fragment in page, which tap and choose use afterwards, so every test calls open first. The tests
 * check both the titles and summaries shown and the values written to SGFPrefsFile, plus side
 * effects: the backup change flag, started services and scheduled alarms. A fake MediaStore
 * provider stands in for the device's sounds.
 */
package com.zalrolia.sgflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same file the settings screens write to, read after each click to see what was stored.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE);
	/**
	 * Set by open and read by tap and choose.
	 */
	private PreferenceFragment page;

	private ActivityController<SettingActivity> open(String name) {
		Intent intent = new Intent(app, SettingActivity.class).putExtra("page", name);
		ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, intent).setup();
		page = (PreferenceFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
		return screen;
	}

	/** Taps the preference in the settings list. */
	private Preference tap(String key) {
		// Only preferences shown in the fragment's list are found; the match is by identity
		// against the list's items, and a preference that isn't listed fails with "not shown".
		Preference pref = page.findPreference(key);
		ListView list = (ListView) page.getView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == pref) {
				// Clicking the list item is the path a real tap takes, and idling lets any dialog
				// it opens appear.
				list.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return pref;
			}
		}
		throw new AssertionError(key + " not shown");
	}

	/** Taps the preference and picks an entry of the list dialog it opens. */
	private Preference choose(String key, int entry) {
		// The list dialog is a framework android.app.AlertDialog; entry is the index among its
		// choices, starting at 0.
		Preference pref = tap(key);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return pref;
	}

	@Test
	public void settingsMenuOpensEachPage() {
		open(null);
		ListView list = (ListView) page.getView();
		// The menu page lists four pages, and item 3 opens another SettingActivity with the
		// "radar" page extra.
		assertEquals(4, list.getCount());
		list.performItemClick(null, 3, 0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("radar", next.getStringExtra("page"));
	}

	@Test
	public void generalSettingsLanguageDefaultPageAndColours() {
		ActivityController<SettingActivity> screen = open("normal");
		assertEquals("English", page.findPreference("lang").getTitle().toString());
		// The language preference shows the chosen language as its title; entry 1 stores the code
		// "tc".
		assertEquals("Traditional Chinese", choose("lang", 1).getTitle().toString());
		assertEquals("tc", prefs.getString("lang", null));
		assertEquals("Arrivals", page.findPreference("default_page").getSummary().toString());
		// The page preference stores the entry index as a string, so Departures, entry 1, is saved
		// as "1".
		assertEquals("Departures", choose("default_page", 1).getSummary().toString());
		assertEquals("1", prefs.getString("default_page", null));
		// The extra_info option stays disabled on this page.
		assertFalse(page.findPreference("extra_info").isEnabled());

		// Two colours are changed first so that the reset below has non-default values to undo;
		// entry 5 stores the ARGB int asserted next.
		choose("delay_color", 5);
		choose("normal_color", 8);
		assertEquals(0xff00ffff, prefs.getInt("delay_color", 0));
		// OK in the reset dialog writes all five colour keys, including the three never changed
		// here.
		tap("reset_color");
		AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xffff0000, prefs.getInt("delay_color", 0));
		assertEquals(0xffffffff, prefs.getInt("normal_color", 0));
		assertEquals(0xff66ff00, prefs.getInt("arrived_color", 0));
		assertEquals(0xffffe100, prefs.getInt("arrived_delay_color", 0));
		assertEquals(0xffff7c00, prefs.getInt("warning_color", 0));

		// The backup manager is told of changed data only when the screen pauses, not as each
		// value is written.
		assertFalse(shadowOf(new BackupManager(app)).isDataChanged());
		screen.pause();
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
	}

	@Test
	public void watchSettingsIntervalRingtoneAndSound() {
		// Rows with the _id, title and title_key columns; the same cursor answers every query to
		// the MediaStore authority.
		final MatrixCursor sounds = new MatrixCursor(new String[] { "_id", "title", "title_key" });
		sounds.addRow(new Object[] { 7, "Chime", "chime" });
		sounds.addRow(new Object[] { 9, "Ding", "ding" });
		// the device's notification sounds
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return sounds; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		open("watch");

		choose("update_interval", 3);
		// Entry 3 of the interval list is stored as the int 30.
		assertEquals(30, prefs.getInt("update_interval", 0));
		// With monitoring never switched on, changing the interval starts no service.
		assertEquals(0, shadowOf(app).getAllStartedServices().size());
		// The ringtone list is "Default" followed by the provider's titles, so entry 2 is Ding,
		// and its _id 9 ends the stored URI.
		ListPreference ringtone = (ListPreference) choose("ringtone", 2);
		assertEquals("[Default, Chime, Ding]", Arrays.toString(ringtone.getEntries()));
		assertEquals("content://media/internal/audio/media/9", prefs.getString("ringtone", null));
		// The sound box starts checked; one tap stores false, and timeChange is disabled
		// afterwards.
		assertTrue(((CheckBoxPreference) page.findPreference("sound")).isChecked());
		tap("sound");
		assertFalse(prefs.getBoolean("sound", true));
		assertFalse(page.findPreference("timeChange").isEnabled());
	}

	@Test
	public void advancedSettingsReminderAlarmOnAndOff() {
		open("advance");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long before = SystemClock.elapsedRealtime();
		// Turning the reminder on schedules a wakeup alarm on elapsed-realtime time that may fire
		// while the device is idle.
		tap("reminder");
		assertTrue(prefs.getBoolean("reminder", false));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertTrue(alarm.isAllowWhileIdle());
		// The trigger is 15 minutes plus 1 ms from the tap, 900,001 ms; the clock may move during
		// the tap, so it is bounded by the time before and the time after.
		assertTrue(alarm.getTriggerAtMs() >= before + 15 * 60000 + 1 && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 15 * 60000 + 1);
		assertEquals("com.zalrolia.sgflight.receiver.ReminderReceiver.REMINDER_ACTION",
				shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(page.findPreference("reminder_time").isEnabled());

		// A second tap stores false, cancels the alarm and disables both dependent options.
		tap("reminder");
		assertFalse(prefs.getBoolean("reminder", true));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(page.findPreference("reminder_time").isEnabled());
		assertFalse(page.findPreference("flight_filter").isEnabled());
	}

	@Test
	public void radarSettingsUnits() {
		open("radar");
		assertEquals("Altitude", page.findPreference("radar_addition").getSummary().toString());
		assertEquals("Feet", page.findPreference("radar_altitude_unit").getSummary().toString());
		// Entry 1 shows "Metres" as summary, while the stored value is "metre"; likewise, "km/h"
		// is stored as "kmh".
		assertEquals("Metres", choose("radar_altitude_unit", 1).getSummary().toString());
		assertEquals("km/h", choose("radar_speed_unit", 1).getSummary().toString());
		assertEquals("metre", prefs.getString("radar_altitude_unit", null));
		assertEquals("kmh", prefs.getString("radar_speed_unit", null));
	}
}

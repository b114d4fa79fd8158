/*
 * Checks two parts of the board fragments: the rule deciding whether the current search differs
 * from the last one, and the date picker dialog's range, clamping, title and hand-back of the
 * chosen date to the board. Expected dates are built and formatted in GMT+08:00 with English names
 * and no zero padding, the form the board's date field shows, so they do not depend on the
 * machine's zone or locale. The dialog changes the default zone, so the zone read when the test
 * object is made is restored after each test.
 */
package com.zalrolia.sgflight.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlight;
import com.zalrolia.sgflight.adapter.FlightDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlightBaseFragmentTest {

	private static final TimeZone SGT = TimeZone.getTimeZone("GMT+08:00");
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		// the date dialog sets the process-wide default zone
		TimeZone.setDefault(zone);
		FlightDatabase.closeInstance();
	}

	private static Bundle state(String date, String term, String query) {
		Bundle b = new Bundle();
		b.putString("date", date);
		b.putString("term", term);
		b.putString("query", query);
		return b;
	}

	private static boolean changed(Bundle now, Bundle last) {
		// A fragment that is never attached is enough, so the comparison depends only on the two
		// bundles.
		return new ArrivalFragment().hasSearchChanged(now, last);
	}

	@Test
	public void hasSearchChangedOnDateTermOrQuery() {
		assertFalse(changed(state("2024-3-7", "All", null), state("2024-3-7", "All", null)));
		assertFalse(changed(state("2024-3-7", "T1", "SQ"), state("2024-3-7", "T1", "SQ")));
		assertTrue(changed(state("2024-3-8", "All", null), state("2024-3-7", "All", null)));
		assertTrue(changed(state("2024-3-7", "T2", null), state("2024-3-7", "All", null)));
		// A query present on one side and null on the other counts as a change in either
		// direction.
		assertTrue(changed(state("2024-3-7", "All", "SQ"), state("2024-3-7", "All", null)));
		assertTrue(changed(state("2024-3-7", "All", null), state("2024-3-7", "All", "SQ")));
		assertTrue(changed(state("2024-3-7", "All", "MH"), state("2024-3-7", "All", "SQ")));
	}

	private static String format(String pattern, long time) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(SGT);
		return f.format(time);
	}

	private static String sgtDay(int field, int amount) {
		Calendar c = Calendar.getInstance(SGT);
		c.add(field, amount);
		// The shift is done in SGT before formatting, so a day or year step is a calendar step in
		// that zone.
		return format("yyyy-M-d", c.getTimeInMillis());
	}

	@Test
	public void datePickerDialogFragmentBoundsFromFiveYearsBackToTomorrow() {
		// Only this test starts the stub server and resets the database, as only it launches the
		// whole activity.
		StubServer.start();
		FlightDatabase.closeInstance();
		SGFlight app = Robolectric.buildActivity(SGFlight.class).setup().get();
		// The tag FragmentPagerAdapter gives the page at position 0 of the pager.
		ArrivalFragment board = (ArrivalFragment) app.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		fragment.setListenerFragment(board);
		fragment.show(app.getSupportFragmentManager(), "datedialog");
		// Running the main looper lets the show transaction commit so the dialog exists.
		shadowOf(Looper.getMainLooper()).idle();

		DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
		DatePicker picker = dialog.getDatePicker();
		String tomorrow = sgtDay(Calendar.DAY_OF_MONTH, 1);
		// The range runs from the start of the day five years back to the last minute of tomorrow,
		// both in SGT.
		assertEquals(tomorrow + " 23:59", format("yyyy-M-d HH:mm", picker.getMaxDate()));
		assertEquals(sgtDay(Calendar.YEAR, -5) + " 00:00", format("yyyy-M-d HH:mm", picker.getMinDate()));

		// Dates outside the range clamp to its ends: 1990 becomes the minimum day and ten years on
		// becomes tomorrow.
		picker.updateDate(1990, 0, 1);
		assertEquals(sgtDay(Calendar.YEAR, -5), picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth());
		picker.updateDate(picker.getYear() + 10, 0, 1);
		assertEquals(tomorrow, picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth());
		// The title names the weekday of the picked date, here tomorrow.
		assertEquals(format("EEEE", picker.getMaxDate()), shadowOf(dialog).getTitle().toString());

		// Confirming passes the date to the listener fragment, whose date field then shows
		// tomorrow.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tomorrow, ((TextView) board.getView().findViewById(R.id.date)).getText().toString());
	}
}

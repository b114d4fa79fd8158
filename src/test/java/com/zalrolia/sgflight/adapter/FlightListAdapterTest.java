/*
 * Draws real board rows, fetched from the stub server through the loader, with the list adapter
 * and checks status and terminal text colours, the status blink animation and how stored settings
 * change those colours. Most checks inflate a fresh row, but some hand a drawn view back as
 * convertView to show that a reused row loses the colour or animation of its previous flight.
 * Preferences written after the adapter is built still take effect, so settings are read when a
 * row is drawn.
 */
package com.zalrolia.sgflight.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.loader.FlightListLoader;
import com.zalrolia.sgflight.loader.FlightListLoader.QueryType;
import com.zalrolia.sgflight.model.FlightInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlightListAdapterTest {

	/**
	 * ARGB values expected for each status class, compared as hex strings.
	 */
	private static final int ARRIVED = 0xFF66FF00, ARRIVED_LATE = 0xFFFFE100, NORMAL = 0xFFFFFFFF, DELAY = 0xFFFF0000, WARNING = 0xFFFF7C00;

	private AppCompatActivity activity;
	private FlightListAdapter adapter;

	@Before
	public void setUp() {
		StubServer.start();
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	/** The board of one day from the server replacement, drawn by a new adapter. */
	private void board(QueryType type) {
		Bundle args = new Bundle();
		args.putString("date", "2024-3-7");
		args.putString("term", "All");
		// loadInBackground runs on the test thread, so the rows exist before the adapter is built.
		List<FlightInfo> rows = new FlightListLoader(activity, type, args).loadInBackground();
		adapter = new FlightListAdapter(activity, rows, FlightListAdapter.ListMode.NORMAL);
	}

	private int position(String flight) {
		// Fails with the flight number when the board has no such row, so a changed stub board
		// reports which flight went missing.
		for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i).getFlightNo().equals(flight)) return i;
		throw new AssertionError(flight);
	}

	private TextView field(String flight, int id) {
		// A null convertView makes getView inflate a new row, so nothing from an earlier draw
		// leaks in.
		return (TextView) adapter.getView(position(flight), null, null).findViewById(id);
	}

	private void assertColour(int colour, int id, String... flights) {
		for (String flight : flights) {
			// Hex strings, with the flight number as the message, make a wrong colour readable in
			// the failure.
			assertEquals(flight, Integer.toHexString(colour), Integer.toHexString(field(flight, id).getCurrentTextColor()));
		}
	}

	private void prefs(String key, int value) {
		// commit writes synchronously, so the next getView already sees the value.
		activity.getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	@Test
	public void arrivalStatusColours() {
		board(QueryType.ARR);
		assertColour(ARRIVED, R.id.statusField, "SQ317");
		assertColour(ARRIVED_LATE, R.id.statusField, "TR13", "SQ833");
		assertColour(NORMAL, R.id.statusField, "SQ979", "SQ238");
		assertColour(DELAY, R.id.statusField, "SQ33", "LH778", "TG403", "GA834");
		// 3K244 has its status field hidden rather than coloured.
		assertEquals(View.GONE, field("3K244", R.id.statusField).getVisibility());
		View delayed = adapter.getView(position("SQ33"), null, null);
		adapter.getItem(position("SQ979")).setEstimatedTime("");
		// The SQ33 row drawn in DELAY is reused for SQ979 with its estimated time cleared, and its
		// colour must fall back to NORMAL.
		assertSame(delayed, adapter.getView(position("SQ979"), delayed, null));
		assertEquals(Integer.toHexString(NORMAL), Integer.toHexString(((TextView) delayed.findViewById(R.id.statusField)).getCurrentTextColor()));

		board(QueryType.CARARR);
		assertColour(ARRIVED, R.id.statusField, "SQ7375");
		assertColour(NORMAL, R.id.statusField, "SQ7917");
		assertColour(DELAY, R.id.statusField, "5X78", "CV7384");
	}

	@Test
	public void departureStatusColoursAndBlinking() {
		board(QueryType.DEP);
		assertColour(ARRIVED, R.id.statusField, "SQ322", "CX714");
		assertColour(WARNING, R.id.statusField, "SQ982", "EK349", "SQ221");
		assertColour(NORMAL, R.id.statusField, "TG404");
		assertColour(DELAY, R.id.statusField, "LH779", "BA12", "GA835");
		// SQ982 and SQ221 share the WARNING colour but only SQ221 blinks, so the animation is not
		// chosen by colour alone.
		assertNull(field("SQ982", R.id.statusField).getAnimation());
		assertNotNull(field("SQ221", R.id.statusField).getAnimation());

		View boarding = adapter.getView(position("TG404"), null, null);
		assertNotNull(boarding.findViewById(R.id.statusField).getAnimation());
		// Reusing the animated TG404 row for SQ982 must clear the animation.
		assertSame(boarding, adapter.getView(position("SQ982"), boarding, null));
		assertNull(boarding.findViewById(R.id.statusField).getAnimation());

		board(QueryType.CARDEP);
		assertColour(ARRIVED, R.id.statusField, "SQ7376");
		assertColour(NORMAL, R.id.statusField, "5X79");
		assertColour(DELAY, R.id.statusField, "SQ7918", "CV7385");
	}

	@Test
	public void delayToleranceAndColoursFromSettings() {
		board(QueryType.ARR);
		// Tolerance 20 keeps SQ33 NORMAL and 19 turns it to DELAY, pinning where its delay crosses
		// the setting.
		prefs("delay_tolerance", 20);
		assertColour(NORMAL, R.id.statusField, "SQ33");
		prefs("delay_tolerance", 19);
		assertColour(DELAY, R.id.statusField, "SQ33");
		// A stored delay_color replaces the default DELAY colour; tolerance 19 is still in force.
		prefs("delay_color", 0xFF123456);
		assertColour(0xFF123456, R.id.statusField, "SQ33");

		board(QueryType.DEP);
		// Preferences persist across board calls in one test; with tolerance 10, QF2 takes
		// arrived_delay_color while SQ26 keeps ARRIVED.
		prefs("delay_tolerance", 10);
		prefs("arrived_delay_color", 0xFF654321);
		assertColour(0xFF654321, R.id.statusField, "QF2");
		assertColour(ARRIVED, R.id.statusField, "SQ26");
	}

	@Test
	public void terminalColours() {
		board(QueryType.ARR);
		// Each of these flights shows a different terminal colour, and CX691 also checks the label
		// text.
		assertColour(0xFF42A5F5, R.id.termField, "TR13");
		assertColour(0xFFEF5350, R.id.termField, "MH603");
		assertColour(0xFF26A69A, R.id.termField, "SQ317");
		assertColour(0xFFAB47BC, R.id.termField, "CX691");
		assertEquals("T4", field("CX691", R.id.termField).getText().toString());
	}
}

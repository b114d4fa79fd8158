/*
 * Drives the real SGFlight activity under Robolectric against a stub server with fixed flight
 * data, so row counts and exact row texts can be asserted. Each test opens the app, selects a tab
 * through board, which waits for asynchronous loading, and then clicks filters, dialogs, menus and
 * rows as a user would. rows and texts flatten each list row into its visible strings, which is
 * the form the expected values take. The database singleton is closed around every test so each
 * one starts against a fresh instance.
 */
package com.zalrolia.sgflight;

import static com.zalrolia.sgflight.TestSupport.texts;
import static com.zalrolia.sgflight.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.SingleRequest;
import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.fragment.DepartureFragment;
import com.zalrolia.sgflight.fragment.FlightBaseFragment;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.util.ArrayAdapterSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

	private SGFlight app;

	@Before
	public void setUp() {
		// Starts the stub server whose fixed data the counts and texts below are written against.
		StubServer.start();
		// Drops any database instance held from an earlier test, so the next getInstance opens one
		// for this test's application.
		FlightDatabase.closeInstance();
	}

	@After
	public void tearDown() {
		FlightDatabase.closeInstance();
	}

	private SGFlight open() {
		// Runs SGFlight through create, start, resume and visible, and keeps it in app for the
		// helpers.
		return app = Robolectric.buildActivity(SGFlight.class).setup().get();
	}

	/** Shows a tab and waits for its rows. */
	private ListFragment board(int page, final int rows) throws Exception {
		((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(page);
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
		// how the page's fragment is found.
		final ListFragment f = (ListFragment) app.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
		// Loading is asynchronous, so the test polls until the adapter exists and holds exactly
		// the expected count; a timeout fails the assertion.
		assertTrue(waitUntil(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == rows));
		return f;
	}

	private static List<String> rows(ListFragment f) {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = f.getListAdapter();
		// Each row view is built fresh, so an expanded or collapsed state shows as it is now.
		for (int i = 0; i < a.getCount(); i++) rows.add(texts(a.getView(i, null, f.getListView())));
		return rows;
	}

	private static int position(ListFragment f, String flight) {
		for (int i = 0; i < f.getListAdapter().getCount(); i++) {
			if (((FlightInfo) f.getListAdapter().getItem(i)).getFlightNo().equals(flight)) return i;
		}
		// Fails with the flight number when no row's flight number equals it exactly.
		throw new AssertionError(flight);
	}

	/** Picks an item of the date or terminal list dialog. */
	private static void pick(int item) {
		// Reads the latest dialog, so it must follow the click that opened it.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The row view at that position is passed so that the dialog's item listener runs as it
		// would for a tap.
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
	}

	private static String day(int offset) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
		// Dates follow Singapore's calendar day (GMT+8) in the board's "yyyy-M-d" form.
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		// The long literal makes the product long, so day(-2) subtracts 172,800,000 ms without int
		// overflow.
		return f.format(System.currentTimeMillis() + offset * 86400000L);
	}

	private MenuItem menu(int id) {
		return ((Toolbar) app.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	@Test
	public void openAppOnMainScreenOfTabs() {
		// commit, not apply, so the page setting is written before the activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("default_page", "1").commit();
		ActivityController<SGFlight> c = Robolectric.buildActivity(SGFlight.class).setup();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.pager);
		TabLayout tabs = (TabLayout) c.get().findViewById(R.id.tabs);
		String titles = "";
		// Titles joined with a trailing | compare every tab and their order in one assert.
		for (int i = 0; i < tabs.getTabCount(); i++) titles += tabs.getTabAt(i).getText() + "|";
		assertEquals("Arrivals|Departures|Cargo Arrivals|Cargo Departures|Watch List|", titles);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1") instanceof DepartureFragment);

		// Hands the reminder's tap intent to the running activity, which must jump to the Watch
		// List at index 4.
		c.newIntent(new Intent(c.get(), SGFlight.class).putExtra("toWatch", true));
		assertEquals(4, pager.getCurrentItem());
	}

	@Test
	public void arrivalsBoardForADayAndTerminalRefreshes() throws Exception {
		open();
		ListFragment f = board(0, 19);
		// Third arrival of today; the fields are time, flight numbers, origin, terminal, a further
		// number and status.
		assertEquals("05:40 | SQ317 LH9771 NH5317 | London | T3 | 41 | Landed 05:28 | ", rows(f).get(2));
		assertEquals(day(0), ((TextView) f.getView().findViewById(R.id.date)).getText().toString());

		f.getView().findViewById(R.id.term_filter_btn).performClick();
		// Item 3 of the terminal dialog is T3, which narrows 19 rows to 6, each with " | T3 | ".
		pick(3);
		board(0, 6);
		assertEquals("T3", ((TextView) f.getView().findViewById(R.id.term_filter)).getText().toString());
		for (String row : rows(f)) assertTrue(row, row.contains(" | T3 | "));

		f.getView().findViewById(R.id.date_btn).performClick();
		// Item 0 of the date dialog is two days back, as the day(-2) checks confirm. The T3 filter
		// stays applied, so the count stays 6.
		pick(0);
		assertTrue(waitUntil(() -> ((FlightInfo) f.getListAdapter().getItem(0)).getDate().equals(day(-2))));
		assertEquals(day(-2), ((TextView) f.getView().findViewById(R.id.date)).getText().toString());
		assertEquals(6, f.getListAdapter().getCount());

		// Changes one flight's status on the stub so that fresh data can be told from cached data;
		// finally restores it for the other tests.
		StubServer.setStatus("arr|SQ33", "Landed");
		try {
			// The row must change only after menu item 1002 is clicked, and it is polled until it
			// does.
			shadowOf(app).clickMenuItem(1002);
			assertTrue(waitUntil(() -> rows(f).get(position(f, "SQ33")).contains("| Landed 16:00 |")));
		} finally {
			StubServer.setStatus("arr|SQ33", "Confirmed");
		}
		// The label is "As of", two numbers split by /, an hh:mm time and SGT.
		assertTrue(((TextView) f.getView().findViewById(R.id.lastupdate)).getText().toString().matches("As of \\d+/\\d+ \\d\\d:\\d\\d SGT"));
	}

	@Test
	public void departuresBoard() throws Exception {
		open();
		ListFragment f = board(1, 19);
		// Departure rows carry one more field before the status than arrival rows.
		assertEquals("00:05 | SQ322 LH9772 | London | T3 | 7 | A13 | Departed 00:11 | ", rows(f).get(0));
		assertEquals("11:40 | SQ982 TG7982 | Bangkok | T2 | 14 | E8 | Gate Closed | ", rows(f).get(position(f, "SQ982")));
	}

	@Test
	public void cargoArrivalAndDepartureBoards() throws Exception {
		open();
		// Cargo rows show only time, flight, route and status; each cargo board has 5 rows.
		assertEquals("02:15 | SQ7375 | Amsterdam Dubai | Landed 02:05 | ", rows(board(2, 5)).get(0));
		assertEquals("19:15 | CV7385 | Luxembourg Dubai | Delayed | ", rows(board(3, 5)).get(3));
	}

	@Test
	public void searchFlightsWithSuggestionsAndRecentSearches() throws Exception {
		open();
		ListFragment f = board(0, 19);
		// Expanding item 1001 makes its ArrayAdapterSearchView available.
		menu(1001).expandActionView();
		ArrayAdapterSearchView search = (ArrayAdapterSearchView) menu(1001).getActionView();
		search.setQuery("Lond", false);
		final ListAdapter suggestions = search.getSearchAutoComplete().getAdapter();
		// Suggestions are published later, so they are polled; "Lond" must match London and
		// nothing else.
		assertTrue(waitUntil(() -> suggestions.getCount() == 1 && "London".equals(suggestions.getItem(0))));

		// Calls the suggestion click listener directly for position 0 instead of tapping the
		// popup.
		search.getSearchAutoComplete().getOnItemClickListener().onItemClick(null, null, 0, 0);
		board(0, 2);
		for (String row : rows(f)) assertTrue(row, row.contains("| London |"));
		// The chosen suggestion is saved first in the recent searches.
		assertEquals("London", FlightDatabase.getInstance(app).getRecentSearches().get(0));

		// The search stays applied on the departures tab, which shows 4 London rows.
		for (String row : rows(board(1, 4))) assertTrue(row, row.contains("| London |"));
		menu(1001).collapseActionView();
		// Collapsing the search restores all 19 rows on both tabs.
		board(1, 19);
		board(0, 19);

		// A second activity must offer the saved search as its first suggestion, which it can only
		// get from the database.
		open();
		board(0, 19);
		assertEquals("London", ((ArrayAdapterSearchView) menu(1001).getActionView()).getSearchAutoComplete().getAdapter().getItem(0));
	}

	@Test
	public void searchFlightsWithAnEmptySearchKeepsTheBoard() throws Exception {
		open();
		FlightBaseFragment f = (FlightBaseFragment) board(0, 19);
		// A blank query must be ignored. After a refresh the spinner hides, all rows stay, no
		// empty-result view shows and nothing is saved.
		f.search("   ");
		shadowOf(app).clickMenuItem(1002);
		assertTrue(waitUntil(() -> f.getView().findViewById(R.id.progressBarHolder).getVisibility() == View.GONE));
		assertEquals(19, f.getListAdapter().getCount());
		assertEquals(View.GONE, f.getView().findViewById(R.id.noResultHolder).getVisibility());
		assertTrue(FlightDatabase.getInstance(app).getRecentSearches().isEmpty());
	}

	@Test
	public void expandAFlightRowToItsDetails() throws Exception {
		open();
		ListFragment f = board(0, 19);
		int pos = position(f, "SQ979");
		// A row click toggles its expanded state; the view is fetched again afterwards to see the
		// new layout.
		f.getListView().performItemClick(null, pos, pos);
		View row = f.getListAdapter().getView(pos, null, f.getListView());
		// Once expanded, the row adds the airport code, belt, agent, aircraft and registration.
		assertEquals("12:05 | SQ979 TG7979 | Bangkok (BKK) | T2 | Belt 26 | Confirmed 12:02 | Agent: SATS  | Aircraft: B78X  Reg: 9V-SCA | ", texts(row));
		for (int id : new int[] { R.id.addWatchField, R.id.historyField, R.id.detailsField }) {
			assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		}

		ViewGroup logos = (ViewGroup) row.findViewById(R.id.airlineDetails);
		assertEquals(2, logos.getChildCount());
		// Glide keeps its request in the ImageView's tag; the private model field of SingleRequest
		// gives the URL that was asked for.
		Field model = SingleRequest.class.getDeclaredField("model");
		model.setAccessible(true);
		ImageView logo = (ImageView) logos.getChildAt(1).findViewById(R.id.airlineImage);
		assertTrue(model.get(logo.getTag()).toString().endsWith("/airlines/TG.gif"));
		assertTrue(waitUntil(() -> logo.getDrawable() != null));

		TextView aircraft = (TextView) row.findViewById(R.id.aircraftField);
		((Spanned) aircraft.getText()).getSpans(0, aircraft.length(), ClickableSpan.class)[0].onClick(aircraft);
		Intent history = shadowOf(app).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("9V-SCA", history.getStringExtra("reg"));
		row.findViewById(R.id.historyField).performClick();
		assertEquals("SQ979", shadowOf(app).getNextStartedActivity().getStringExtra("flight"));

		f.getListView().performItemClick(null, pos, pos);
		// A second click collapses the row, whose layout then has no airline details.
		assertNull(f.getListAdapter().getView(pos, null, f.getListView()).findViewById(R.id.airlineDetails));
	}
}

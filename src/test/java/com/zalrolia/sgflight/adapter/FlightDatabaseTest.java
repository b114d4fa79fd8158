/*
 * Tests the watched-flight store: saving, status updates, the open and due queries, reminder marks
 * and the recent-search list. Each check writes through db() and reads back, so it shows how a
 * write changes later queries. The shared instance is closed before and after each test, so rows
 * do not carry over between tests.
 */
package com.zalrolia.sgflight.adapter;

import static com.zalrolia.sgflight.WatchListTest.db;
import static com.zalrolia.sgflight.WatchListTest.flight;
import static org.junit.Assert.assertEquals;

import com.zalrolia.sgflight.loader.FlightListLoader.QueryType;
import com.zalrolia.sgflight.model.FlightInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlightDatabaseTest {

	@Before
	public void setUp() {
		StubServer.start();
		FlightDatabase.closeInstance();
	}

	@After
	public void tearDown() {
		FlightDatabase.closeInstance();
	}

	/**
	 * Reduces rows to flight numbers so an ordered result compares as one list.
	 */
	private static List<String> names(List<FlightInfo> flights) {
		List<String> names = new ArrayList<String>();
		for (FlightInfo f : flights) names.add(f.getFlightNo());
		return names;
	}

	@Test
	public void savingAFlightAgainReplacesItAndReopensIt() {
		FlightInfo sq979 = flight(QueryType.ARR, -1, "SQ979");
		db().saveFlight(sq979);
		db().markReminded(sq979);
		sq979.setEnglishStatus("Landed");
		db().updateFlight(sq979);
		// Landed closes the flight, so the open-only query drops it while the full list still
		// holds it with the new status.
		assertEquals(0, db().getFlights(true).size());
		assertEquals("Landed", db().getFlights(false).get(0).getEnglishStatus());

		// Saving the same flight again replaces the row instead of adding one, reopens it and
		// clears the reminder mark, so it is due again.
		db().saveFlight(sq979);
		assertEquals(1, db().getFlightCount());
		assertEquals(1, db().getFlights(true).size());
		assertEquals(1, db().getDueFlights(System.currentTimeMillis()).size());
	}

	@Test
	public void onlyLandedDepartedAndCancelledStatusesCloseAWatchedFlight() {
		FlightInfo sq34 = flight(QueryType.DEP, 0, "SQ34");
		// Updating a flight that was never saved adds no row.
		db().updateFlight(sq34);
		assertEquals(0, db().getFlightCount());
		StringBuilder open = new StringBuilder();
		for (String status : new String[] { "Landed", "Departed 16:50", "Cancelled", "Delayed", "Gate Closing", "Boarding" }) {
			// Saving before each status reopens the row, so every status is judged from an open
			// flight; the time after Departed does not stop it closing.
			db().saveFlight(sq34);
			sq34.setEnglishStatus(status);
			db().updateFlight(sq34);
			open.append(status).append(db().getFlights(true).isEmpty() ? " closes, " : " stays open, ");
		}
		assertEquals("Landed closes, Departed 16:50 closes, Cancelled closes, Delayed stays open, Gate Closing stays open, Boarding stays open, ", open.toString());
	}

	@Test
	public void dueFlightsAreOpenNotRemindedAndNoLaterThanTheTime() {
		FlightInfo sq979 = flight(QueryType.ARR, -1, "SQ979");
		FlightInfo sq34 = flight(QueryType.DEP, -1, "SQ34");
		db().saveFlight(sq34);
		db().saveFlight(sq979);
		long first = sq979.getScheduledTime().getTime(), second = sq34.getScheduledTime().getTime();
		// SQ34 was saved first yet SQ979 comes first, and a time of first leaves SQ34 out, so due
		// rows follow scheduled time and the bound is inclusive: first minus one gives nothing,
		// first gives SQ979 alone.
		assertEquals(Arrays.asList(), names(db().getDueFlights(first - 1)));
		assertEquals(Arrays.asList("SQ979"), names(db().getDueFlights(first)));
		assertEquals(Arrays.asList("SQ979", "SQ34"), names(db().getDueFlights(second)));
		db().markReminded(sq979);
		assertEquals(Arrays.asList("SQ34"), names(db().getDueFlights(second)));
	}

	@Test
	public void recentSearchesKeepTheTenNewest() throws Exception {
		for (int i = 1; i <= 12; i++) {
			db().saveSearch("S" + i);
			// The pause gives each search a distinct time so newest-first order is fixed; of
			// twelve saved, S1 and S2 drop out.
			Thread.sleep(2);
		}
		assertEquals(Arrays.asList("S12", "S11", "S10", "S9", "S8", "S7", "S6", "S5", "S4", "S3"), db().getRecentSearches());
	}
}

/*
 * Checks that FlightUtils.addToWatch stops at 15 flights. The test uses arrivals from StubServer
 * and WatchListTest helpers that open the database, find a snackbar by its text and press its
 * undo. Setup and teardown close the FlightDatabase singleton, so no test reuses another's open
 * instance.
 */
package com.zalrolia.sgflight.util;

import static com.zalrolia.sgflight.WatchListTest.board;
import static com.zalrolia.sgflight.WatchListTest.db;
import static com.zalrolia.sgflight.WatchListTest.snackbar;
import static com.zalrolia.sgflight.WatchListTest.undo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v7.app.AppCompatActivity;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.loader.FlightListLoader.QueryType;
import com.zalrolia.sgflight.model.FlightInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlightUtilsWatchTest {

	@Before
	public void setUp() {
		StubServer.start();
		FlightDatabase.closeInstance();
	}

	@After
	public void tearDown() {
		FlightDatabase.closeInstance();
	}

	@Test
	public void fullWatchListRefusesAnotherFlight() throws Exception {
		ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
		// The theme goes on before setup creates the activity, because its AppCompat views need it
		// from the start.
		host.get().setTheme(R.style.AppTheme);
		AppCompatActivity activity = host.setup().get();
		List<FlightInfo> flights = board(QueryType.ARR, 0);
		// Fourteen saved flights leave room for exactly one more.
		for (int i = 0; i < 14; i++) db().saveFlight(flights.get(i));

		FlightUtils.addToWatch(activity, flights.get(14));
		// Undo removes the flight just added, so the count falls back to 14, and a second add
		// reaches 15.
		undo(snackbar(activity, flights.get(14).getFlightNo() + " added to the watch list"));
		assertEquals(14, db().getFlightCount());
		FlightUtils.addToWatch(activity, flights.get(14));
		assertEquals(15, db().getFlightCount());

		// At the cap the full-list snackbar shows instead, and the 16th flight is not stored.
		FlightUtils.addToWatch(activity, flights.get(15));
		snackbar(activity, "The watch list is full (15 flights at most) | ");
		assertEquals(15, db().getFlightCount());
		for (FlightInfo f : db().getFlights(false)) assertNotEquals(flights.get(15).getFlightNo(), f.getFlightNo());
	}
}

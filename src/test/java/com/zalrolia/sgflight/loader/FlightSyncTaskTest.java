/*
 * Runs the background sync over watched flights against the stub server and checks which changes
 * post a notification. Server status and gate values are altered between runs to show that a
 * changed status notifies once on a timer sync, that a user refresh stores the new status
 * silently, and that a gate change is always stored but notifies only with the gateChange setting
 * on.
 */
package com.zalrolia.sgflight.loader;

import static com.zalrolia.sgflight.TestSupport.waitUntil;
import static com.zalrolia.sgflight.WatchListTest.db;
import static com.zalrolia.sgflight.WatchListTest.flight;
import static com.zalrolia.sgflight.WatchListTest.notified;
import static com.zalrolia.sgflight.WatchListTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.loader.FlightListLoader.QueryType;
import com.zalrolia.sgflight.model.DepartureFlight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlightSyncTaskTest {

	@Before
	public void setUp() {
		StubServer.start();
		FlightDatabase.closeInstance();
	}

	@After
	public void tearDown() {
		// Server status is shared stub state, so SQ34 is put back to Confirmed for later tests.
		StubServer.setStatus("dep|SQ34", "Confirmed");
		FlightDatabase.closeInstance();
	}

	/** One sync; userRefresh is what the watch list's refresh passes, false is the timer's. */
	private static void sync(boolean userRefresh) throws Exception {
		FlightSyncTask task = new FlightSyncTask(RuntimeEnvironment.getApplication(), userRefresh);
		task.execute();
		// execute runs off the test thread; polling until FINISHED makes the sync's writes visible
		// before the asserts.
		assertTrue(waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
	}


	@Test
	public void statusChangeNotifiesOnceAndUnchangedFlightsStaySilent() throws Exception {
		db().saveFlight(flight(QueryType.DEP, 0, "SQ34"));
		db().saveFlight(flight(QueryType.ARR, 0, "3K244"));
		sync(false);
		assertEquals(Collections.emptyList(), notified());

		StubServer.setStatus("dep|SQ34", "Delayed");
		sync(true);
		assertEquals(Collections.emptyList(), notified());
		assertEquals("Delayed", db().getFlights(false).get(0).getEnglishStatus());

		StubServer.setStatus("dep|SQ34", "Boarding");
		sync(false);
		assertEquals(Arrays.asList("SQ34: Status changed to Boarding 16:45"), notified());
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The stored status now matches the server, so a second sync posts nothing.
		sync(false);
		assertEquals(Collections.emptyList(), notified());
	}

	@Test
	public void gateChangeNotifiesOnlyWhenSwitchedOn() throws Exception {
		DepartureFlight sq34 = (DepartureFlight) flight(QueryType.DEP, 0, "SQ34");
		sq34.setGate("A1");
		db().saveFlight(sq34);
		sync(false);
		assertEquals(Collections.emptyList(), notified());
		assertEquals("A2", ((DepartureFlight) db().getFlights(false).get(0)).getGate());

		// Saving again writes gate A1 back over the synced A2, so the next sync sees the change
		// once more.
		db().saveFlight(sq34);
		prefs().edit().putBoolean("gateChange", true).commit();
		sync(false);
		assertEquals(Arrays.asList("SQ34: Gate changed to A2"), notified());
	}
}

/*
 * Runs the flight list loader against the stub server for one fixed day and checks the rows it
 * builds: which model class each board yields, the fields each class carries, free-text search,
 * flight history, lookup by registration, and the difference between an empty answer and a failed
 * request. Rows are flattened to flight number, scheduled time in GMT+08:00 and English status, so
 * a whole result compares as one string.
 */
package com.zalrolia.sgflight.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.zalrolia.sgflight.loader.FlightListLoader.QueryType;
import com.zalrolia.sgflight.model.ArrivalFlight;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlightListLoaderTest {

	private static final String DATE = "2024-3-7";

	@Before
	public void setUp() {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.start();
	}

	/** Loads DATE on all terminals, with the extra args given as key, value pairs. */
	private static List<FlightInfo> load(QueryType type, String... args) {
		Bundle b = new Bundle();
		b.putString("date", DATE);
		b.putString("term", "All");
		// Later pairs overwrite the defaults, so a term pair replaces All; an odd count throws on
		// the missing value.
		for (int i = 0; i < args.length; i += 2) b.putString(args[i], args[i + 1]);
		return new FlightListLoader(RuntimeEnvironment.getApplication(), type, b).loadInBackground();
	}

	private static String flights(List<FlightInfo> rows) {
		StringBuilder s = new StringBuilder();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d HH:mm", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		for (FlightInfo row : rows) s.append(row.getFlightNo()).append(' ').append(f.format(row.getScheduledTime())).append(' ').append(row.getEnglishStatus()).append('|');
		return s.toString();
	}

	@Test
	public void boardRowsAreTheClassesTheAdapterDraws() {
		List<FlightInfo> arr = load(QueryType.ARR, "term", "T3");
		assertEquals(6, arr.size());
		ArrivalFlight sq317 = (ArrivalFlight) arr.get(1);
		assertEquals("SQ317 2024-3-7 05:40 Landed|", flights(arr.subList(1, 2)));
		// Arrival rows carry belt and terminal, and the date in the same unpadded form as the
		// request.
		assertEquals("arr|2024-3-7|41|3", sq317.getType() + "|" + sq317.getDate() + "|" + sq317.getBelt() + "|" + sq317.getTerminal());

		List<FlightInfo> dep = load(QueryType.DEP);
		DepartureFlight sq322 = (DepartureFlight) dep.get(0);
		assertEquals("dep|7|A13", sq322.getType() + "|" + sq322.getAisle() + "|" + sq322.getGate());
		// Departure rows carry aisle, gate and a check-in flag, which is off for the ninth row.
		assertTrue(sq322.hasCheckin());
		assertFalse(((DepartureFlight) dep.get(8)).hasCheckin());

		List<FlightInfo> cargo = load(QueryType.CARDEP);
		assertEquals(5, cargo.size());
		// Cargo boards yield plain FlightInfo rows rather than the subclasses, yet still report
		// arr or dep.
		assertEquals(FlightInfo.class, cargo.get(0).getClass());
		assertEquals("dep", cargo.get(0).getType());
		assertEquals("arr", load(QueryType.CARARR).get(0).getType());
	}

	@Test
	public void searchAndHistoryQueries() {
		assertEquals("SQ317 2024-3-7 05:40 Landed|SQ33 2024-3-7 15:40 Confirmed|", flights(load(QueryType.ARR, "query", "SQ3")));
		// Search matches a place name as well as a flight number prefix.
		assertEquals("MH606 2024-3-7 10:25 Departed|", flights(load(QueryType.DEP, "query", "Kuala Lumpur")));

		List<FlightInfo> history = load(QueryType.ARR, "flight", "SQ979");
		assertEquals(7, history.size());
		// A flight argument returns that flight's history, newest first, one row per day over
		// seven days.
		assertEquals("SQ979 2024-3-7 12:05 Confirmed|SQ979 2024-3-6 12:05 Landed|", flights(history.subList(0, 2)));
		assertEquals("SQ979 2024-3-1 12:05 Landed|", flights(history.subList(6, 7)));

		List<FlightInfo> byReg = load(QueryType.DEP, "flight", "SQ322", "reg", "9V-SMB");
		assertEquals(7, byReg.size());
		// With a registration the rows follow the aircraft rather than the flight number, so the
		// first is SQ237.
		assertEquals("SQ237 2024-3-7 22:30 Confirmed|", flights(byReg.subList(0, 1)));
	}

	@Test
	public void noResultIsAnEmptyListButAFailureIsNull() throws Exception {
		List<FlightInfo> none = load(QueryType.ARR, "query", "ZZZ");
		assertNotNull(none);
		assertTrue(none.isEmpty());

		// Binding port 0 takes a free port and closing it leaves nothing listening, so the request
		// cannot connect and the loader returns null instead of an empty list.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("sgflight.server", "http://127.0.0.1:" + socket.getLocalPort());
		assertNull(load(QueryType.ARR));
	}
}

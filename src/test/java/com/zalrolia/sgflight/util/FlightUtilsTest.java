/*
 * Checks two FlightUtils helpers under Robolectric: parseEstimatedTime, which turns a row's
 * estimated-time text into an instant in Singapore time (GMT+08:00), and flightSummary, which
 * renders a row as text headed by its kind. Each test moves the default zone away from Singapore,
 * so a match shows the code does not read times in that zone. restoreZone puts the saved zone back
 * after every test.
 */
package com.zalrolia.sgflight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalrolia.sgflight.model.ArrivalFlight;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FlightUtilsTest {
	/**
	 * Read when JUnit builds the test instance, before any test changes the default zone.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(deviceZone);
	}

	/**
	 * Fixed to GMT+08:00, so expected instants ignore the default zone; 05:28 here is 21:28 UTC
	 * the day before.
	 */
	private static Date sgt(String time) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return f.parse(time);
	}

	/** A row as FlightListLoader fills it: date, schedule, flight, city, city code, status, estimate. */
	private static <T extends FlightInfo> T flight(T f, String date, String time, String flight, String city, String code,
			String status, String estimate) throws ParseException {
		f.setDate(date);
		f.setScheduledTime(sgt(time));
		f.setFlightNo(flight);
		f.setCity(city);
		f.setCityCode(code);
		f.setStatus(status);
		f.setEstimatedTime(estimate);
		// Left empty, these parts stay out of a summary unless a test sets them.
		f.setCodeshares("");
		f.setRouteCode("");
		f.setTerminal("");
		return f;
	}

	@Test
	public void parseEstimatedTimeOnFlightDateOrBracketedDateInSingaporeTime() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// A plain estimate goes on the row's date: 05:28 that day, not the scheduled 05:40.
		FlightInfo sameDay = flight(new ArrivalFlight(), "2026-3-7", "2026-03-07 05:40", "SQ317", "London", "LHR", "Landed", "05:28");
		assertEquals(sgt("2026-03-07 05:28"), FlightUtils.parseEstimatedTime(sameDay));
		// The bracketed date replaces the row's date, so 00:30 comes after the 23:45 schedule.
		FlightInfo nextDay = flight(new DepartureFlight(), "2026-3-7", "2026-03-07 23:45", "SQ318", "London", "LHR", "", "00:30 (2026-3-8)");
		assertEquals(sgt("2026-03-08 00:30"), FlightUtils.parseEstimatedTime(nextDay));
		// An empty estimate gives back the scheduled 13:00.
		FlightInfo none = flight(new FlightInfo(), "2026-3-7", "2026-03-07 13:00", "5X79", "Anchorage", "ANC", "Confirmed", "");
		assertEquals(sgt("2026-03-07 13:00"), FlightUtils.parseEstimatedTime(none));
		try {
			// Without a row date a plain estimate has no day, so a ParseException is required.
			FlightUtils.parseEstimatedTime(flight(new ArrivalFlight(), "", "2026-03-07 05:40", "SQ317", "London", "LHR", "", "05:28"));
			fail("a time without a flight date cannot be parsed");
		} catch (ParseException expected) {
		}
	}

	@Test
	public void flightSummaryPerRowKind() throws Exception {
		// The 14:35 Singapore schedule is 06:35 UTC, so an expected 14:35 proves the summary
		// formats in Singapore time.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Empty status, estimate and terminal leave their lines out, while the belt gets one.
		ArrivalFlight arrival = flight(new ArrivalFlight(), "2026-3-7", "2026-03-07 14:35", "TG403", "Bangkok", "BKK", "", "");
		arrival.setBelt("26");
		assertEquals("Arrivals: TG403, scheduled at 07/03 14:35\nFrom Bangkok (BKK) to Singapore\nBelt: 26\nProvided by SGFlight", summary(arrival));

		// Codeshares go in brackets after the flight number, the semicolon route becomes "via
		// Colombo,Male", an estimate without a status reads "Est at 13:50", and the aisle gets no
		// line.
		DepartureFlight departure = flight(new DepartureFlight(), "2026-3-7", "2026-03-07 13:35", "EK349", "Dubai", "DXB", "", "13:50");
		departure.setCodeshares("QF8349");
		departure.setRouteCode("Colombo;Male");
		departure.setTerminal("1");
		departure.setGate("C23");
		departure.setAisle("2");
		assertEquals("Departures: EK349 (QF8349), scheduled at 07/03 13:35\nFrom Singapore to Dubai (DXB) via Colombo,Male\n"
				+ "Current status: Est at 13:50\nTerminal: 1\nGate: C23\nProvided by SGFlight", summary(departure));

		// Typed "arr", a plain FlightInfo is headed Cargo Arrivals, and its status and estimate
		// print together.
		FlightInfo cargoIn = flight(new FlightInfo(), "2026-3-7", "2026-03-07 02:15", "SQ7375", "Amsterdam", "AMS", "Landed", "02:05");
		cargoIn.setType("arr");
		cargoIn.setRouteCode("Dubai");
		assertEquals("Cargo Arrivals: SQ7375, scheduled at 07/03 02:15\nFrom Amsterdam (AMS) via Dubai to Singapore\n"
				+ "Current status: Landed 02:05\nProvided by SGFlight", summary(cargoIn));
		// A status with no estimate prints alone.
		FlightInfo cargoOut = flight(new FlightInfo(), "2026-3-7", "2026-03-07 19:15", "CV7385", "Luxembourg", "LUX", "Delayed", "");
		cargoOut.setType("dep");
		assertEquals("Cargo Departures: CV7385, scheduled at 07/03 19:15\nFrom Singapore to Luxembourg (LUX)\n"
				+ "Current status: Delayed\nProvided by SGFlight", summary(cargoOut));
	}

	private static String summary(FlightInfo flight) {
		return FlightUtils.flightSummary(RuntimeEnvironment.getApplication(), flight);
	}
}

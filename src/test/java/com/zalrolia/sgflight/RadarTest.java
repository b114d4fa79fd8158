/*
 * Drives RadarActivity under Robolectric against the stub server's live flights and checks the
 * markers, search suggestions, the details panel and the trail polyline. open waits for the map
 * and its markers before any test goes on. The live data differs between fetches, so positions,
 * heights and headings are compared within tolerances rather than exactly. One test exercises
 * FlightSearchAdapter's filter on its own, calling its two stages by reflection to show when the
 * list may change.
 */
package com.zalrolia.sgflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.zalrolia.sgflight.adapter.FlightSearchAdapter;
import com.zalrolia.sgflight.model.FlightRecord;
import com.zalrolia.sgflight.model.FlightTracker;
import com.zalrolia.sgflight.util.ArrayAdapterSearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private RadarActivity activity;
	private GoogleMap map;

	@Before
	public void setUp() {
		StubServer.start();
	}

	private void open(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
		((MapView) activity.findViewById(R.id.radar_map)).getMapAsync(m -> map = m);
		// The map arrives through getMapAsync, and the test polls until markers exist, so every
		// test starts with data loaded.
		assertTrue(TestSupport.waitUntil(() -> map != null && !map.getMarkers().isEmpty()));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void flightRadarLiveFlightsSearchOneDetailsAndTrail() throws Exception {
		// Asks for speed under each marker, in km/h.
		app.getSharedPreferences("SGFPrefsFile", 0).edit().putString("radar_addition", "speed").putString("radar_speed_unit", "kmh").commit();
		open(new Intent(app, RadarActivity.class));
		FlightTracker flight = null;
		for (Marker marker : map.getMarkers()) {
			FlightTracker t = (FlightTracker) marker.getTag();
			// Each marker is tagged with its FlightTracker, and every flight shown has SIN at one
			// end.
			assertTrue(t.getOrigin().equals("SIN") || t.getDestination().equals("SIN"));
			assertEquals(t.getFlightNumber(), marker.getTitle());
			// Speed is in knots: 450 becomes round(833.4) = 833, shown as "833 km/h".
			assertEquals(Math.round(t.getSpeed() * 1.852f) + " km/h", marker.getSnippet());
			// Keeps the marker with the highest altitude.
			if (flight == null || t.getAltitude() > flight.getAltitude()) {
				flight = t;
			}
		}
		// The details panel stays hidden until a flight is chosen.
		assertEquals(View.GONE, activity.findViewById(R.id.radar_details).getVisibility());

		SearchView.SearchAutoComplete box = ((ArrayAdapterSearchView) activity.findViewById(R.id.radar_search)).getSearchAutoComplete();
		// Drops the first two characters, so for SQ317 "317" must match both the flight number and
		// a callsign such as SIA317.
		String number = flight.getFlightNumber().substring(2);
		box.setText(number);
		final ListAdapter suggestions = box.getAdapter();
		assertTrue(TestSupport.waitUntil(() -> suggestions.getCount() > 0));
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < suggestions.getCount(); i++) {
			names.add(suggestions.getItem(i));
			assertTrue(names.toString(), suggestions.getItem(i).toString().contains(number));
		}
		assertTrue(names.toString(), names.contains(flight.getFlightNumber()) && names.contains(flight.getCallsign()));
		box.showDropDown();
		// mPopup is AutoCompleteTextView's private popup, read by reflection to reach its
		// ListView.
		ListPopupWindow dropDown = ReflectionHelpers.getField(box, "mPopup");
		// Idling the main looper lets the popup lay out its rows before one is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		int pos = names.indexOf(flight.getFlightNumber());
		dropDown.getListView().performItemClick(dropDown.getListView().getChildAt(pos), pos, 0);
		assertTrue(TestSupport.waitUntil(() -> activity.findViewById(R.id.radar_details).getVisibility() == View.VISIBLE));

		// The details come from a fresh fetch, so altitude may differ by up to 1500 and heading by
		// up to 5.
		FlightTracker shown = ((FlightRecord) ReflectionHelpers.getField(activity, "record")).getTracker();
		assertEquals(flight.getAltitude(), shown.getAltitude(), 1500);
		int turn = Math.abs(flight.getHeading() - shown.getHeading()) % 360;
		// Heading gap taken the short way round: 358 and 2 give 356 mod 360, and min(356, 4) = 4.
		assertTrue(flight.getHeading() + " " + shown.getHeading(), Math.min(turn, 360 - turn) <= 5);
		assertTrue(text(R.id.radar_title), text(R.id.radar_title).endsWith(" " + flight.getFlightNumber() + " (" + flight.getCallsign() + ")"));
		assertEquals("Aircraft: " + flight.getAircraftType() + " (" + flight.getAircraftType() + ")  Reg: " + flight.getRegistration(), text(R.id.radar_aircraft));
		String changi = "Singapore Changi Airport (SIN), Singapore\nScheduled ";
		String departure = text(R.id.radar_departure), arrival = text(R.id.radar_arrival);
		// Whichever end is SIN is spelled out in full, and departure shows an actual time while
		// arrival shows an estimated one.
		assertTrue(departure, departure.startsWith("Departure: " + (flight.getOrigin().equals("SIN") ? changi : "")) && departure.contains("  Actual "));
		assertTrue(arrival, arrival.startsWith("Arrival: " + (flight.getDestination().equals("SIN") ? changi : "")) && arrival.contains("  Estimated "));
		// The Singapore end's times are labelled with its time zone.
		assertTrue(departure + arrival, (flight.getOrigin().equals("SIN") ? departure : arrival).endsWith("(GMT+8:00)"));

		// Exactly one red polyline of at least 5 points; its first point lies within half a degree
		// of the marker's position.
		assertEquals(1, map.getPolylines().size());
		Polyline trail = map.getPolylines().get(0);
		assertEquals(Color.RED, trail.getColor());
		assertTrue(trail.getPoints().size() >= 5);
		LatLng now = trail.getPoints().get(0);
		assertTrue(Math.abs(now.latitude - flight.getLatitude()) < 0.5 && Math.abs(now.longitude - flight.getLongitude()) < 0.5);
	}

	@Test
	public void searchSuggestionsChangeOnlyWhenTheFilterPublishes() throws Exception {
		Map<String, FlightTracker> trackers = new HashMap<String, FlightTracker>();
		// Two trackers are built by hand, each name split into a flight number and a callsign.
		for (String name : new String[] { "SQ317/SIA317", "TR13/TGW13" }) {
			FlightTracker t = new FlightTracker();
			t.setFlightNumber(name.split("/")[0]);
			t.setCallsign(name.split("/")[1]);
			trackers.put(name, t);
		}
		FlightSearchAdapter adapter = new FlightSearchAdapter(app, android.R.layout.simple_list_item_1, trackers);
		Filter filter = adapter.getFilter();
		filter.filter("S");
		// Right after filter("S") the adapter still lists both trackers.
		assertEquals(2, adapter.getCount());
		// Android filters on a worker thread and publishes on the UI thread, which alone may change the list.
		Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "SQ"));
		assertEquals(2, adapter.getCount());
		ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, "SQ"),
				ClassParameter.from(results.getClass(), results));
		// Only publishResults narrows the list, leaving the single SQ entry.
		assertEquals(1, adapter.getCount());
	}

	@Test
	public void trackFlightThatIsNotFlyingShowsNoData() throws Exception {
		// GA835 is asked for by intent extra; with no live data for it, a toast appears and no
		// details or trail are drawn.
		open(new Intent(app, RadarActivity.class).putExtra("searchFlight", "GA835"));
		assertEquals("No data available", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.radar_details).getVisibility());
		assertTrue(map.getPolylines().isEmpty());
	}
}

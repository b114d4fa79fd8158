/*
 * Shows live flights around SIN on a Google map, with a search field and a details panel for one
 * flight. Loader 0 fills the trackers map that both the markers and the search adapter read.
 * Choosing a flight by marker or by search stores it in selected and restarts loader 1, whose
 * FlightRecord fills the panel and draws the red trail. The map arrives asynchronously, so
 * showMap() runs both after onMapReady and after every load, and does nothing until the map
 * exists.
 */
package com.zalrolia.sgflight;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrolia.sgflight.adapter.FlightSearchAdapter;
import com.zalrolia.sgflight.loader.FlightDetailsLoader;
import com.zalrolia.sgflight.loader.FlightRadarLoader;
import com.zalrolia.sgflight.model.FlightRecord;
import com.zalrolia.sgflight.model.FlightTracker;
import com.zalrolia.sgflight.model.Airport;
import com.zalrolia.sgflight.util.ArrayAdapterSearchView;
import com.zalrolia.util.NetworkUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Flight radar: a marker per flight to or from SIN from FlightRadarLoader (loader 0), a search
 * field over those flights (FlightSearchAdapter), and the record and trail of the selected flight
 * from FlightDetailsLoader (loader 1). The "searchFlight" extra selects a flight once loaded.
 */
public class RadarActivity extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks, OnMapReadyCallback {

  private static final LatLng SIN = new LatLng(1.3644, 103.9915);

  private MapView mapView;
  /**
   * Null until onMapReady runs; every use checks it first, since loader results may arrive
   * earlier.
   */
  private GoogleMap map;
  private ArrayAdapterSearchView searchView;
  private FlightSearchAdapter searchAdapter;
  private SharedPreferences prefs;
  // The search adapter keeps this map; each radar load replaces its content.
  private final Map<String, FlightTracker> trackers = new HashMap<String, FlightTracker>();
  /**
   * Read by onCreateLoader when loader 1 is created, so it must be set before restartLoader(1).
   */
  private FlightTracker selected;
  /**
   * The last details result; it stays across radar refreshes, so showMap keeps drawing its trail
   * until a new details load replaces it.
   */
  private FlightRecord record;
  /**
   * Pending flight from the "searchFlight" extra; set to null once used, so later refreshes don't
   * select it again.
   */
  private String searchFlight;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.radar);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    prefs = getSharedPreferences("SGFPrefsFile", MODE_PRIVATE);
    // The flight number without spaces, from "Track flight".
    searchFlight = getIntent().getStringExtra("searchFlight");

    mapView = (MapView) findViewById(R.id.radar_map);
    // MapView needs the activity's lifecycle calls forwarded to it, starting with onCreate here
    // and continuing in onResume, onPause and onDestroy.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);

    searchView = (ArrayAdapterSearchView) findViewById(R.id.radar_search);
    searchView.setIconifiedByDefault(false);
    searchView.setQueryHint(getString(R.string.search_hint));
    searchAdapter = new FlightSearchAdapter(this, R.layout.autocomplete_list_item, trackers);
    searchView.getSearchAutoComplete().setAdapter(searchAdapter);
    searchView.getSearchAutoComplete().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        // getItemAt gives the suggested text, which select() matches back to a tracker.
        select(searchAdapter.getItemAt(pos));
      }
    });

    getSupportLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
  }

  @Override
  public void onPause() {
    mapView.onPause();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    mapView.onDestroy();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Id 1002 is refresh, as in the flight lists.
    menu.add(0, 1002, 1, R.string.refresh).setIcon(R.drawable.ic_menu_refresh)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (item.getItemId() == 1002) {
      // Restarting loader 0 fetches every flight again; onLoadFinished then rebuilds trackers and
      // markers, while the selected record and its trail stay.
      getSupportLoaderManager().restartLoader(0, null, this);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(SIN, 7));
    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        // showMap set the tag to the tracker when it added the marker, so a click loads that
        // flight's details.
        load((FlightTracker) marker.getTag());
        // False keeps the default: the info window shows the marker's lines.
        return false;
      }
    });
    // Draws whatever a radar load has already put in trackers; if nothing has loaded yet, the map
    // stays empty until onLoadFinished.
    showMap();
  }

  /** Selects the flight whose flight number or callsign (the suggested names) is the name. */
  private void select(String name) {
    // HashMap order decides which tracker wins when two share a name; the first match is loaded.
    for (FlightTracker tracker : trackers.values()) {
      // The name is dereferenced first, so it must not be null; case is ignored, so "sq321"
      // matches "SQ321".
      if (name.equalsIgnoreCase(tracker.getFlightNumber()) || name.equalsIgnoreCase(tracker.getCallsign())) {
        load(tracker);
        return;
      }
    }
    Toast.makeText(this, getString(R.string.nodata), Toast.LENGTH_SHORT).show();
  }

  private void load(FlightTracker tracker) {
    selected = tracker;
    searchView.clearFocus();
    // restartLoader, not initLoader, so a second selection discards the previous details loader
    // and builds a new one for the new selected tracker.
    getSupportLoaderManager().restartLoader(1, null, this);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    // Any id other than 1 gets the radar loader; this class only ever uses ids 0 and 1.
    return id == 1 ? new FlightDetailsLoader(this, selected) : new FlightRadarLoader(this);
  }

  @Override
  public void onLoadFinished(Loader loader, Object result) {
    if (loader.getId() == 1) {
      showRecord((FlightRecord) result);
      return;
    }
    // A radar result is a map keyed by String; a null result is treated like an empty one.
    Map<String, FlightTracker> data = (Map<String, FlightTracker>) result;
    // Clearing first means a failed or empty load removes every marker rather than leaving old
    // flights on the map.
    trackers.clear();
    if (data == null || data.isEmpty()) {
      showNoData();
    } else {
      trackers.putAll(data);
    }
    showMap();
    // Selection waits for a load that has flights, so the extra survives a load that brings none.
    // Setting the query with submit false only fills the field.
    if (searchFlight != null && !trackers.isEmpty()) {
      searchView.setQuery(searchFlight, false);
      select(searchFlight);
      searchFlight = null;
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

  private void showNoData() {
    // No network and no data are told apart, as on the other screens.
    int messageId = NetworkUtil.isNetworkAvailable(this) ? R.string.nodata : R.string.require_internet;
    Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
  }

  /** A marker per flight, titled with its flight number, and the selected flight's trail. */
  private void showMap() {
    if (map == null) return;
    map.clear();
    for (FlightTracker tracker : trackers.values()) {
      map.addMarker(new MarkerOptions()
          .position(new LatLng(tracker.getLatitude(), tracker.getLongitude()))
          .title(tracker.getFlightNumber())
          .snippet(addition(tracker))
          .rotation(tracker.getHeading())).setTag(tracker);
    }
    // No record, or a trail without segments, draws markers only; the last-point lookup below
    // needs at least one segment with two points.
    List<List<LatLng>> segments = record == null ? null : record.getTrail().getSegments();
    if (segments != null && !segments.isEmpty()) {
      // Each segment joins two neighbouring trail points: their first points, then the last one.
      PolylineOptions trail = new PolylineOptions().color(Color.RED).width(5);
      for (List<LatLng> segment : segments) {
        trail.add(segment.get(0));
      }
      // Worked: for trail points A, B, C, D the segments are [A,B], [B,C], [C,D]; the loop adds A,
      // B, C and this call adds D.
      map.addPolyline(trail.add(segments.get(segments.size() - 1).get(1)));
    }
  }

  /** The marker's extra line, as the radar_addition setting chooses; the feed gives ft and kt. */
  private String addition(FlightTracker tracker) {
    // Defaults to altitude when the setting is absent; any value other than the four handled
    // returns null, giving a marker with no extra line.
    String addition = prefs.getString("radar_addition", "altitude");
    if (addition.equals("altitude")) {
      int feet = tracker.getAltitude();
      // Metres are rounded from feet: 35000 ft × 0.3048 = 10668 m.
      return prefs.getString("radar_altitude_unit", "feet").equals("metre")
          ? getString(R.string.radar_metre, Math.round(feet * 0.3048f))
          : getString(R.string.radar_feet, feet);
    } else if (addition.equals("speed")) {
      int knots = tracker.getSpeed();
      String unit = prefs.getString("radar_speed_unit", "knot");
      // Worked: 450 kt gives 833 km/h (450 × 1.852 = 833.4) or 518 mph (450 × 1.15078 = 517.85);
      // any other unit shows knots unchanged.
      return unit.equals("kmh") ? getString(R.string.radar_kmh, Math.round(knots * 1.852f))
          : unit.equals("mph") ? getString(R.string.radar_mph, Math.round(knots * 1.15078f))
          : getString(R.string.radar_knot, knots);
    } else if (addition.equals("aircraft")) {
      return tracker.getAircraftType() + " " + tracker.getRegistration();
    } else if (addition.equals("route")) {
      return tracker.getOrigin() + " - " + tracker.getDestination();
    }
    return null;
  }

  /**
   * The selected flight's record. Its tracker holds the feed id as flight number, the flight
   * number as gate, the callsign as terminal, the aircraft code as origin and the registration as
   * destination; its position is the latest trail point.
   */
  private void showRecord(FlightRecord result) {
    record = result;
    View details = findViewById(R.id.radar_details);
    details.setVisibility(result == null ? View.GONE : View.VISIBLE);
    // Redrawn before the null check, so a null result also removes the previous trail, since
    // record is now null.
    showMap();
    if (result == null) {
      showNoData();
      return;
    }
    FlightTracker tracker = result.getTracker();
    ((TextView) findViewById(R.id.radar_title)).setText(
        result.getAirline() + " " + tracker.getGate() + " (" + tracker.getCallsign() + ")");
    ((TextView) findViewById(R.id.radar_aircraft)).setText(getString(R.string.aircraft) + ": "
        + result.getAircraftModel() + " (" + tracker.getOrigin() + ")  " + getString(R.string.reg) + ": "
        + tracker.getDestination());
    ((TextView) findViewById(R.id.radar_departure)).setText(airport(R.string.radar_departure,
        result.getDeparturePoint(), result.getScheduledDeparture(), result.getRealDeparture(), result.getEstimatedDeparture()));
    ((TextView) findViewById(R.id.radar_arrival)).setText(airport(R.string.radar_arrival,
        result.getArrivalPoint(), result.getScheduledArrival(), result.getRealArrival(), result.getEstimatedArrival()));
    if (map != null) {
      map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(tracker.getLatitude(), tracker.getLongitude())));
    }
  }

  /** Airport, code and city, then the scheduled time and the actual (else estimated) one. */
  private String airport(int label, Airport point, long scheduled, long actual, long estimated) {
    if (point == null) return getString(label) + ": -";
    return getString(label) + ": " + point.getName() + " (" + point.getCode() + "), " + point.getCity()
        + "\n" + time(R.string.radar_scheduled, scheduled, point)
        + (actual != 0 ? time(R.string.radar_actual, actual, point)
            : time(R.string.radar_estimated, estimated, point))
        + "(GMT" + (point.getOffsetHours().startsWith("-") ? "" : "+") + point.getOffsetHours() + ")";
  }

  /** Times are epoch seconds (0 when unknown), shown in the airport's time zone. */
  private String time(int label, long seconds, Airport point) {
    if (seconds == 0) return "";
    // The offset is in seconds: the shifted time is shown as GMT.
    SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm", Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    // Worked: with offset 3600, epoch second 0 prints "01 Jan 01:00"; the two trailing spaces
    // separate it from the next part.
    return getString(label) + " " + format.format(new Date((seconds + point.getOffset()) * 1000L)) + "  ";
  }
}

package com.zalrolia.sgflight;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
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
import com.zalrolia.sgflight.model.Waypoint;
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
 * field over those flights, and the record and trail of the selected flight from
 * FlightDetailsLoader (loader 1). The "searchFlight" extra selects a flight once the radar loads.
 */
public class RadarActivity extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks, OnMapReadyCallback {

  private static final LatLng SIN = new LatLng(1.3644, 103.9915);

  private MapView mapView;
  private GoogleMap map;
  private ArrayAdapterSearchView searchView;
  private FlightSearchAdapter searchAdapter;
  private View detailsHolder;
  private SharedPreferences prefs;
  private Map<String, FlightTracker> trackers = new HashMap<String, FlightTracker>();
  private FlightTracker selected;
  private FlightRecord record;
  private String searchFlight;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.radar);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    prefs = getSharedPreferences("SGFPrefsFile", MODE_PRIVATE);
    // Flight number without spaces, from "Track flight"; selected when the radar has loaded.
    searchFlight = getIntent().getStringExtra("searchFlight");

    detailsHolder = findViewById(R.id.radar_details);
    mapView = (MapView) findViewById(R.id.radar_map);
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);

    searchView = (ArrayAdapterSearchView) findViewById(R.id.radar_search);
    searchView.setIconifiedByDefault(false);
    searchView.setQueryHint(getString(R.string.search_hint));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        select(query.trim());
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });
    searchView.getSearchAutoComplete().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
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
        load((FlightTracker) marker.getTag());
        // False keeps the default behaviour: the info window with the marker's lines.
        return false;
      }
    });
    showMap();
  }

  /**
   * Selects the tracker whose flight number or callsign is the given name and loads its record.
   */
  private void select(String name) {
    for (FlightTracker tracker : trackers.values()) {
      if (name.equalsIgnoreCase(tracker.getName()) || name.equalsIgnoreCase(tracker.getAltName())) {
        load(tracker);
        return;
      }
    }
    Toast.makeText(this, getString(R.string.nodata), Toast.LENGTH_SHORT).show();
  }

  private void load(FlightTracker tracker) {
    selected = tracker;
    searchView.clearFocus();
    getSupportLoaderManager().restartLoader(1, null, this);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    if (id == 1) {
      return new FlightDetailsLoader(this, selected);
    }
    return new FlightRadarLoader(this);
  }

  @Override
  public void onLoadFinished(Loader loader, Object result) {
    if (loader.getId() == 1) {
      showRecord((FlightRecord) result);
      return;
    }
    Map<String, FlightTracker> data = (Map<String, FlightTracker>) result;
    if (data == null || data.isEmpty()) {
      showNoData();
      data = new HashMap<String, FlightTracker>();
    }
    trackers = data;
    // A new adapter per load, so a running filter never sees the map change.
    searchAdapter = new FlightSearchAdapter(this, R.layout.autocomplete_list_item, trackers);
    searchView.getSearchAutoComplete().setAdapter(searchAdapter);
    showMap();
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
    int message = NetworkUtil.isNetworkAvailable(this) ? R.string.nodata : R.string.require_internet;
    Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
  }

  /**
   * Draws a marker per tracker, titled with its flight number, and the selected flight's trail.
   */
  private void showMap() {
    if (map == null) {
      return;
    }
    map.clear();
    for (FlightTracker tracker : trackers.values()) {
      Marker marker = map.addMarker(new MarkerOptions()
          .position(new LatLng(tracker.getLatitude(), tracker.getLongitude()))
          .title(tracker.getName())
          .snippet(addition(tracker))
          .rotation(tracker.getHeading()));
      marker.setTag(tracker);
    }
    if (record != null) {
      PolylineOptions trail = new PolylineOptions().color(Color.RED).width(5);
      for (List<LatLng> segment : record.getAreas().getSegments()) {
        trail.addAll(segment);
      }
      map.addPolyline(trail);
    }
  }

  /**
   * The marker's extra line, chosen by the radar_addition setting; units from the unit settings.
   */
  private String addition(FlightTracker tracker) {
    String addition = prefs.getString("radar_addition", "altitude");
    if (addition.equals("altitude")) {
      return altitude(tracker.getAltitude());
    } else if (addition.equals("speed")) {
      return speed(tracker.getSpeed());
    } else if (addition.equals("aircraft")) {
      return tracker.getAircraftType() + " " + tracker.getRegistration();
    } else if (addition.equals("route")) {
      return tracker.getOrigin() + " - " + tracker.getDestination();
    }
    return null;
  }

  // The feed gives feet and knots.
  private String altitude(int feet) {
    if (prefs.getString("radar_altitude_unit", "feet").equals("metre")) {
      return getString(R.string.radar_metre, Math.round(feet * 0.3048f));
    }
    return getString(R.string.radar_feet, feet);
  }

  private String speed(int knots) {
    String unit = prefs.getString("radar_speed_unit", "knot");
    if (unit.equals("kmh")) {
      return getString(R.string.radar_kmh, Math.round(knots * 1.852f));
    } else if (unit.equals("mph")) {
      return getString(R.string.radar_mph, Math.round(knots * 1.15078f));
    }
    return getString(R.string.radar_knot, knots);
  }

  /**
   * Shows the record of the selected flight. Its tracker holds the feed id as flight number, the
   * flight number as gate, the callsign as terminal, the aircraft code as origin and the
   * registration as destination.
   */
  private void showRecord(FlightRecord result) {
    record = result;
    if (result == null) {
      detailsHolder.setVisibility(View.GONE);
      showNoData();
      showMap();
      return;
    }
    FlightTracker t = result.getTracker();
    ((TextView) findViewById(R.id.radar_title)).setText(
        result.getTitle() + " " + t.getGate() + " (" + t.getTerminal() + ")");
    ((TextView) findViewById(R.id.radar_aircraft)).setText(getString(R.string.aircraft) + ": "
        + result.getReference() + " (" + t.getOrigin() + ")  " + getString(R.string.reg) + ": "
        + t.getDestination());
    ((TextView) findViewById(R.id.radar_departure)).setText(waypoint(R.string.radar_departure,
        result.getDeparturePoint(), result.getStartTime(), result.getCreatedAt(), result.getLastSeen()));
    ((TextView) findViewById(R.id.radar_arrival)).setText(waypoint(R.string.radar_arrival,
        result.getArrivalPoint(), result.getEndTime(), result.getUpdatedAt(), result.getExpiresAt()));
    detailsHolder.setVisibility(View.VISIBLE);
    showMap();
    if (map != null) {
      map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(t.getLatitude(), t.getLongitude())));
    }
  }

  /**
   * One line per waypoint: name, code and city, then the scheduled time and the actual one, or
   * the estimated one before that, in the waypoint's local time. Times are in seconds; 0 is unset.
   */
  private String waypoint(int label, Waypoint point, long scheduled, long actual, long estimated) {
    if (point == null) {
      return getString(label) + ": -";
    }
    String text = getString(label) + ": " + point.getName() + " (" + point.getCode() + "), "
        + point.getType();
    SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm", Locale.ENGLISH);
    // The offset is in seconds, so the time is shifted and shown as GMT.
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    if (scheduled != 0) {
      text += "\n" + getString(R.string.radar_scheduled) + " "
          + format.format(new Date((scheduled + point.getSequence()) * 1000L));
    }
    if (actual != 0) {
      text += "  " + getString(R.string.radar_actual) + " "
          + format.format(new Date((actual + point.getSequence()) * 1000L));
    } else if (estimated != 0) {
      text += "  " + getString(R.string.radar_estimated) + " "
          + format.format(new Date((estimated + point.getSequence()) * 1000L));
    }
    return text + " (" + point.getLabel() + ")";
  }
}

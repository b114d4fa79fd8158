/*
 * Downloads a live aircraft-position feed, keeps only flights whose origin or destination is SIN,
 * and hands them to the loader's client as a map keyed by each feed entry's key.
 * loadInBackground() does the fetch and parse through loadTrackers() and parseFeed().
 * deliverTrackers() keeps each result in cachedTrackers, so a restart can redeliver it without a
 * download. onForceLoad(), onCanceled() (through storeTrackers()) and onReset() each clear that
 * cache, so the next onStartLoading() starts a new load.
 */
package com.zalrolia.sgflight.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.zalrolia.sgflight.model.FlightTracker;
import com.zalrolia.util.NetworkUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightRadarLoader extends AsyncTaskLoader<Map<String, FlightTracker>> {

    /**
     * Last map passed to deliverTrackers(); null means the next onStartLoading() must start a
     * download.
     */
    private Map<String, FlightTracker> cachedTrackers;


    public FlightRadarLoader(Context context) {
        super(context);
    }


    @Override
    public Map<String, FlightTracker> loadInBackground() {
        return loadTrackers();
    }


    @Override
    public void onCanceled(Map<String, FlightTracker> trackers) {
        storeTrackers(trackers);
    }


    @Override
    public void deliverResult(Map<String, FlightTracker> trackers) {
        deliverTrackers(trackers);
    }


    /**
     * A new map is built on every call and filled by parseFeed(). It is returned even when parsing
     * fails part-way, holding whatever entries were added before the failure, or none.
     */
    public Map<String, FlightTracker> loadTrackers() {
        Map<String, FlightTracker> trackers
                = new HashMap<String, FlightTracker>();

        String wUrl = "https://data-live.flightradar24.com/zones/fcgi/feed.js?" +
                "faa=1&mlat=1&flarm=1&adsb=1&gnd=1&air=1&vehicles=0&estimated=1&" +
                "maxage=900&gliders=1&stats=1&airport=SIN";

        parseFeed(wUrl, trackers);

        return trackers;
    }


    private void parseFeed(String url, Map<String,
            FlightTracker> trackers) {
        try {
            String response = NetworkUtil.download(url, null);
            JSONObject jso = new JSONObject(response);
            // Every top-level key is visited, but only values that are JSON arrays are treated as
            // flights, so any other member of the object is ignored.
            Iterator<String> iter = jso.keys();

            while (iter.hasNext()) {
                String key = iter.next();

                if (jso.get(key) instanceof JSONArray) {
                    JSONArray farr = jso.getJSONArray(key);

                    // Shorter arrays are skipped because index 16 is the highest index read below.
                    if (farr.length() >= 17) {
                        String origin = farr.getString(11);
                        String destination = farr.getString(12);
                        String fr24terminal = farr.getString(16);

                        // Only flights from or to Singapore
                        if (!"SIN".equals(origin) && !"SIN".equals(destination)) {
                            continue;
                        }

                        // Entries with an empty element 16 are dropped; the same element is stored
                        // as the callsign below.
                        if (fr24terminal == null || fr24terminal.equals("")) {
                            continue;
                        }

                        FlightTracker fr = new FlightTracker();

                        fr.setId(key);
                        fr.setLatitude(farr.getDouble(1));
                        fr.setLongitude(farr.getDouble(2));
                        fr.setHeading(farr.getInt(3));
                        fr.setAltitude(farr.getInt(4));
                        fr.setSpeed(farr.getInt(5));
                        fr.setAircraftType(farr.getString(8));
                        fr.setRegistration(farr.getString(9));
                        // Element 10 is taken as seconds and scaled to milliseconds for Date, e.g.
                        // 1500 becomes 1500000.
                        fr.setTimestamp(new Date(farr.getLong(10) * 1000L));
                        fr.setOrigin(origin);
                        fr.setDestination(destination);
                        fr.setFlightNumber(farr.getString(13));
                        fr.setCallsign(farr.getString(16));

                        // The feed key becomes both the tracker id and its map key.
                        trackers.put(fr.getId(), fr);
                    }
                }
            }

        } catch (Exception e) {
            // Any download or JSON error ends parsing at that point. The exception is only logged,
            // and entries already put into the map stay in it.
            Log.e("log_tag", "Error getting data 24 " + e.toString());
        }
    }


    public void deliverTrackers(Map<String, FlightTracker> trackers) {
        // Cached before delivery so onStartLoading() can hand the same map back without downloading again.
        cachedTrackers = trackers;

        if (isStarted()) {
            super.deliverResult(trackers);
        }
    }


    @Override
    protected void onStartLoading() {
        if (cachedTrackers != null) {
            deliverTrackers(cachedTrackers);
        }

        // Also taken when nothing is cached yet, so the first onStartLoading() always reaches forceLoad().
        if (takeContentChanged() || cachedTrackers == null) {
            forceLoad();
        }
    }


    @Override
    protected void onStopLoading() {
        // Cancels any load in progress; a canceled result reaches onCanceled() instead of
        // deliverResult().
        cancelLoad();
    }


    public void storeTrackers(Map<String, FlightTracker> trackers) {
        // The framework's onCanceled() runs first. The cache is then cleared, so the next
        // onStartLoading() finds nothing cached and forces a new load.
        super.onCanceled(trackers);

        if (cachedTrackers != null) {
            cachedTrackers = null;
        }
    }


    @Override
    protected void onForceLoad() {
        // Cleared before the new load starts, so until that load delivers, a restart reaches
        // forceLoad() again instead of redelivering the old map.
        if (cachedTrackers != null) {
            cachedTrackers = null;
        }

        super.onForceLoad();
    }


    @Override
    protected void onReset() {
        super.onReset();

        // The cache is cleared only after onStopLoading() runs.
        onStopLoading();

        if (cachedTrackers != null) {
            cachedTrackers = null;
        }
    }

}

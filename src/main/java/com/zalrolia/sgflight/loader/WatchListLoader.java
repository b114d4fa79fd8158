/*
 * Loads the watch list from FlightDatabase on a background thread and keeps the last result in
 * cachedFlights. onStartLoading hands the cached list back at once and reloads only when nothing
 * is cached or the content has changed. Stopping cancels a running load, and reset drops the
 * cache.
 */
package com.zalrolia.sgflight.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.model.FlightInfo;

import java.util.List;

/**
 * Loader for the watch list stored in FlightDatabase. It keeps the last list so onStartLoading() can deliver it
 * again.
 */
public class WatchListLoader extends AsyncTaskLoader<List<FlightInfo>> {

    private final FlightDatabase flightStore;
    private List<FlightInfo> cachedFlights;


    public WatchListLoader(Context context){
        super(context);
        flightStore = FlightDatabase.getInstance(context);
    }


    @Override
    public List<FlightInfo> loadInBackground() {
        return loadFlights();
    }


    @Override
    public void onCanceled(List<FlightInfo> flights) {
        // A canceled result is passed on without touching cachedFlights, so the cache keeps the
        // last delivered list.
        storeFlights(flights);
    }


    @Override
    public void deliverResult(List<FlightInfo> flights) {
        deliverFlights(flights);
    }


    public List<FlightInfo> loadFlights(){
        // The same query FlightSyncTask uses to choose which flights to poll.
        return flightStore.getFlights(false);
    }


    public void deliverFlights(List<FlightInfo> data){
        cachedFlights = data;
        // The list is cached even while stopped, so onStartLoading can deliver it once the loader
        // starts again.
        if (isStarted()){
            super.deliverResult(data);
        }
    }



    @Override
    protected void onStartLoading() {
        if (cachedFlights != null) {
            deliverFlights(cachedFlights);
        }

        // takeContentChanged also clears the flag, so one content change while stopped causes
        // exactly one reload.
        if (takeContentChanged() || cachedFlights == null) {
            forceLoad();
        }
    }



    @Override
    protected void onStopLoading() {
        cancelLoad();
    }


    public void storeFlights(List<FlightInfo> flights){
        // Unlike FlightRadarLoader, this keeps cachedFlights.
        super.onCanceled(flights);
    }


    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        // Cleared after onStopLoading(), so the next onStartLoading() has nothing cached and always reaches forceLoad().
        if (cachedFlights != null){
            cachedFlights = null;
        }
    }
}

package com.zalrolia.sgflight.loader;

import android.content.Context;
import android.support.v4.content.a_2;

import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.model.FlightInfo;

import java.util.List;

/**
 * Loader for the watch list stored in FlightDatabase. It keeps the last list so l() can deliver it
 * again.
 */
public class FlightListLoader2 extends a_2<List<FlightInfo>> {

    private final FlightDatabase flightStore;
    private List<FlightInfo> cachedFlights;


    public FlightListLoader2(Context context){
        super(context);
        flightStore = FlightDatabase.getInstance(context);
    }


    @Override
    public List<FlightInfo> d() {
        return loadFlights();
    }


    @Override
    public void a(List<FlightInfo> flights) {
        storeFlights(flights);
    }


    @Override
    public void b(List<FlightInfo> flights) {
        deliverFlights(flights);
    }


    public List<FlightInfo> loadFlights(){
        // The same query FlightSyncTask uses to choose which flights to poll.
        return flightStore.getFlights(false);
    }


    public void deliverFlights(List<FlightInfo> data){
        cachedFlights = data;
        if (i()){
            super.b(data);
        }
    }



    @Override
    protected void l() {
        if (cachedFlights != null) {
            deliverFlights(cachedFlights);
        }

        if (u() || cachedFlights == null) {
            n();
        }
    }



    @Override
    protected void p() {
        m();
    }


    public void storeFlights(List<FlightInfo> flights){
        // Unlike FlightRadarLoader, this keeps cachedFlights.
        super.a(flights);
    }


    @Override
    protected void t() {
        super.t();

        p();

        // Cleared after p(), so the next l() has nothing cached and always reaches n().
        if (cachedFlights != null){
            cachedFlights = null;
        }
    }
}

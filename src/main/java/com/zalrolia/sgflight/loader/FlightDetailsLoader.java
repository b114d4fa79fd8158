/*
 * Fetches live details for one flight in the background and builds a FlightRecord from the JSON
 * reply. The flight number of the FlightTracker given to the constructor is the only query value
 * besides the version. The reply fills a new tracker, the airline and aircraft text, the two
 * airports, six timestamps and a trail of line segments. setDetails caches the result in details,
 * and the cache is also cleared when a result is cancelled or a load is forced, so a restart after
 * either fetches again.
 */
package com.zalrolia.sgflight.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.zalrolia.sgflight.model.FlightTracker;
import com.zalrolia.sgflight.model.FlightRecord;
import com.zalrolia.sgflight.model.Airport;
import com.zalrolia.util.NetworkUtil;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightDetailsLoader extends AsyncTaskLoader<FlightRecord> {
	/**
	 * Source of the flight number for the request; it is only read here.
	 */
	private final FlightTracker flightTracker;
	private FlightRecord details;
	
	public FlightDetailsLoader(Context context, FlightTracker flightTracker){
		super(context);
		this.flightTracker = flightTracker;
	}
	
	public FlightRecord fetchDetails(){
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("flight", this.flightTracker.getFlightNumber());
		builder.appendQueryParameter("version", "1.5");
		// Stays null unless the whole reply parses, so callers get null for a missing reply or any
		// parse failure.
		FlightRecord data = null;
		try{
			String result = NetworkUtil.download("https://data-live.flightradar24.com/clickhandler/", builder.build().getEncodedQuery());
			
			if(result != null){
				FlightRecord record = new FlightRecord();
				JSONObject object = new JSONObject(result);
				// A fresh tracker, not the one passed to the constructor, carries the parsed
				// identification and position.
				FlightTracker t = new FlightTracker();
				t.setFlightNumber(object.getJSONObject("identification").getString("id"));
				// Fields that are JSON null are checked with isNull first and left unset rather
				// than read.
				if(!object.getJSONObject("identification").getJSONObject("number").isNull("default")) t.setGate(object.getJSONObject("identification").getJSONObject("number").getString("default"));
				if(!object.getJSONObject("identification").isNull("callsign")) t.setCallsign(object.getJSONObject("identification").getString("callsign"));
				if(!object.getJSONObject("aircraft").isNull("model")) t.setOrigin(object.getJSONObject("aircraft").getJSONObject("model").getString("code"));
				t.setDestination(object.getJSONObject("aircraft").getString("registration"));
				record.setTracker(t);

				// The short airline name is preferred, and the full name is used only when the
				// short one is null.
				if(!object.getJSONObject("airline").isNull("short")) record.setAirline(object.getJSONObject("airline").getString("short"));
				else record.setAirline(object.getJSONObject("airline").getString("name"));
				if(!object.getJSONObject("aircraft").isNull("model")) record.setAircraftModel(object.getJSONObject("aircraft").getJSONObject("model").getString("text"));
				
				// optJSONObject gives null when the origin is absent or not an object, and the
				// record then has no departure point.
				JSONObject orign = object.getJSONObject("airport").optJSONObject("origin");
				if(orign != null){
					Airport origin = new Airport();
					origin.setCity(orign.getJSONObject("position").getJSONObject("region").getString("city"));
					origin.setName(orign.getString("name"));
					origin.setCode(orign.getJSONObject("code").getString("iata"));
					origin.setPosition(new LatLng(orign.getJSONObject("position").getDouble("latitude"), orign.getJSONObject("position").getDouble("longitude")));
					origin.setOffsetHours(orign.getJSONObject("timezone").getString("offsetHours"));
					origin.setOffset(orign.getJSONObject("timezone").getInt("offset"));
					record.setDeparturePoint(origin);
				}
				
				// Handled like the origin: with no destination object, no arrival point is set.
				JSONObject dest = object.getJSONObject("airport").optJSONObject("destination");
				if(dest != null){
					Airport destination = new Airport();
					destination.setCity(dest.getJSONObject("position").getJSONObject("region").getString("city"));
					destination.setName(dest.getString("name"));
					destination.setCode(dest.getJSONObject("code").getString("iata"));
					destination.setPosition(new LatLng(dest.getJSONObject("position").getDouble("latitude"), dest.getJSONObject("position").getDouble("longitude")));
					destination.setOffsetHours(dest.getJSONObject("timezone").getString("offsetHours"));
					destination.setOffset(dest.getJSONObject("timezone").getInt("offset"));
					record.setArrivalPoint(destination);
				}
				
				// optLong yields 0 for a missing or non-numeric value, so a zero timestamp counts
				// as absent and is left unset.
				if(object.getJSONObject("time").getJSONObject("scheduled").optLong("departure") != 0) record.setScheduledDeparture(object.getJSONObject("time").getJSONObject("scheduled").getLong("departure"));
				if(object.getJSONObject("time").getJSONObject("scheduled").optLong("arrival") != 0) record.setScheduledArrival(object.getJSONObject("time").getJSONObject("scheduled").getLong("arrival"));
				
				if(object.getJSONObject("time").getJSONObject("real").optLong("departure") != 0) record.setRealDeparture(object.getJSONObject("time").getJSONObject("real").getLong("departure"));
				if(object.getJSONObject("time").getJSONObject("real").optLong("arrival") != 0) record.setRealArrival(object.getJSONObject("time").getJSONObject("real").getLong("arrival"));
				
				if(object.getJSONObject("time").getJSONObject("estimated").optLong("departure") != 0) record.setEstimatedDeparture(object.getJSONObject("time").getJSONObject("estimated").getLong("departure"));
				if(object.getJSONObject("time").getJSONObject("estimated").optLong("arrival") != 0) record.setEstimatedArrival(object.getJSONObject("time").getJSONObject("estimated").getLong("arrival"));
				
				JSONArray areas = object.getJSONArray("trail");
				// Consecutive points are paired, so a trail of 3 points gives 2 segments, (0,1)
				// and (1,2), and fewer than 2 points give none.
				for(int i = 1; i < areas.length(); i++){
					ArrayList<LatLng> segment = new ArrayList<LatLng>();
					segment.add(new LatLng(areas.getJSONObject(i - 1).getDouble("lat"), areas.getJSONObject(i - 1).getDouble("lng")));
					segment.add(new LatLng(areas.getJSONObject(i).getDouble("lat"), areas.getJSONObject(i).getDouble("lng")));
					record.getTrail().addSegment(segment);
				}
				if(areas.length() > 0){
					// Position, heading, speed, altitude and time on the tracker all come from the
					// trail element at index 0.
					JSONObject last = areas.getJSONObject(0);
					t.setLatitude(last.getDouble("lat"));
					t.setLongitude(last.getDouble("lng"));
					t.setHeading(last.getInt("hd"));
					t.setSpeed(last.getInt("spd"));
					t.setAltitude(last.getInt("alt"));
					// "ts" is multiplied by 1000 because Date takes milliseconds, so a ts of 60
					// becomes 60000 ms.
					t.setDepartureTime(new Date(last.getLong("ts") * 1000));
				}
				// Only return the record once it has been parsed completely
				data = record;
			}
		}catch(Exception e){
			// The exception is logged and null is returned, and the partly filled record is
			// dropped.
			Log.e("log_tag", "Error getting data " + e.toString());
		}
		
		return data;
	}

	@Override
	protected void onStopLoading() {
		// Cancelling routes any running load's result to onCanceled, which also clears the cache.
		cancelLoad();
	}
	
	public void setDetails(FlightRecord details){
		this.details = details;
		if(isStarted()) super.deliverResult(details);
	}

	@Override
	public FlightRecord loadInBackground() {
		return fetchDetails();
	}
	
	/**
	 * Besides passing the cancelled result on, this clears the cached details, so the next start
	 * triggers a fresh load.
	 */
	public void publishDetails(FlightRecord data){
		super.onCanceled(data);
		if(details != null) details = null;
	}
	
	@Override
	public void deliverResult(FlightRecord data) {
		setDetails(data);
	}
	
	@Override
	public void onCanceled(FlightRecord data){
		publishDetails(data);
	}
	
	@Override
	protected void onStartLoading() {
		// If we currently have a result available, deliver it
        // immediately.
        if (details != null) {
        	setDetails(details);
        }

        if (takeContentChanged() || details == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
	}
	
	@Override
	protected void onForceLoad() {
		// Clearing the cache before a forced load means a stop and restart in between will not
		// redeliver the old record.
		if (details != null) {
        	details = null;
        }
		super.onForceLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();

        // Ensure the loader is stopped.
        onStopLoading();

        // Release the cached result.
        if (details != null) {
        	details = null;
        }
	}
}

/*
 * Loads the airline directory in the background and caches it for redelivery. fetchAirlines builds
 * a parameter string from a token, a timestamp, the language preference and a version, encodes it
 * whole under a "q" parameter, downloads a JSON array and maps each element to an Airline. Each
 * delivered list is cached in airlines by setAirlines, re-sent on every start and cleared on
 * reset, while cancelled results go to the base class through publishAirlines.
 */
package com.zalrolia.sgflight.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.zalrolia.sgflight.model.Airline;
import com.zalrolia.sgflight.util.FlightUtils;
import com.zalrolia.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirlineLoader extends AsyncTaskLoader<List<Airline>> {
	private final String baseUrl = "https://api.app-host.example/";
	private List<Airline> airlines;
	
	public AirlineLoader(Context context){
		super(context);
	}
	
	public List<Airline> fetchAirlines(){
		String token = NetworkUtil.requestToken(baseUrl);
		List<Airline> data = new ArrayList<Airline>();
		// Language comes from the app's shared preferences and falls back to "en" when unset.
		String lang = getContext().getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE).getString("lang", "en");
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("type", "airline");
		// Current time in milliseconds, so each request carries a different key value.
		builder.appendQueryParameter("key", System.currentTimeMillis()+"");
		builder.appendQueryParameter("lang", lang);
		builder.appendQueryParameter("token", token);
		builder.appendQueryParameter("version", "1.4.7");
		
		Uri.Builder builder1 = new Uri.Builder();
		builder1.appendQueryParameter("s", "sgflight");
		// The inner query is built first, encoded as one string by FlightUtils, and sent as the
		// single "q" value beside the fixed "s" value.
		builder1.appendQueryParameter("q", FlightUtils.encodeQuery(getContext(), builder.build().getEncodedQuery()));
		
		// Any download or parse failure is swallowed, and the list comes back with the airlines
		// parsed before it, possibly none, but never null.
		try{
			String result = NetworkUtil.download(baseUrl, builder1.build().getEncodedQuery());
			JSONArray array = new JSONArray(result);
			for(int i = 0; i < array.length();i++){
				JSONObject obj = array.getJSONObject(i);
				Airline item = new Airline();
				item.setCode(obj.getString("code"));
				item.setName(obj.getString("airline"));
				item.setEnquiry(obj.getString("enquiry"));
				item.setUrl(obj.getString("url"));
				item.setTerminal(obj.getString("term"));
				item.setAgent(obj.getString("agent"));
				// Only the integer 1 counts as having check-in; any other number gives false.
				item.setHasCheckin(obj.getInt("hasCheckin") == 1);
				
				data.add(item);
			}
		}catch(Exception e){
		}
		
		return data;
	}

	@Override
	protected void onStopLoading() {
		// Stopping cancels a running load, so its result then arrives through onCanceled rather
		// than deliverResult.
		cancelLoad();
	}
	
	/**
	 * Caches before delivering, so a later onStartLoading can redeliver the list; while stopped it
	 * is only cached.
	 */
	public void setAirlines(List<Airline> airlines){
		this.airlines = airlines;
		if(isStarted()) super.deliverResult(airlines);
	}

	@Override
	public List<Airline> loadInBackground() {		
		return fetchAirlines();
	}
	
	public void publishAirlines(List<Airline> data){
		super.onCanceled(data);
	}
	
	@Override
	public void deliverResult(List<Airline> data) {
		setAirlines(data);
	}
	
	@Override
	public void onCanceled(List<Airline> data){
		publishAirlines(data);
	}
	
	@Override
	protected void onStartLoading() {
		// If we currently have a result available, deliver it
        // immediately.
        if (airlines != null) {
        	setAirlines(airlines);
        }

        if (takeContentChanged() || airlines == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
	}
	
	@Override
	protected void onReset() {
		super.onReset();

        // Ensure the loader is stopped.
        onStopLoading();

        // Release the cached result.
        if (airlines != null) {
        	airlines = null;
        }
	}

}

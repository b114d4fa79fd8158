/*
 * Downloads a JSON list of stations in the background and turns each entry into an AtcStation with
 * its name, running flag, channel id and facility/frequency pairs. The parsed list is cached in
 * stations by setStations, redelivered when the loader starts again and cleared on reset, and
 * cancelled results are handed to the base class through publishStations.
 */
package com.zalrolia.sgflight.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.zalrolia.sgflight.model.AtcStation;
import com.zalrolia.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtcLoader extends AsyncTaskLoader<List<AtcStation>> {
	private List<AtcStation> stations;
	
	public AtcLoader(Context context){
		super(context);
	}
	
	public List<AtcStation> fetchStations(){
		List<AtcStation> data = new ArrayList<AtcStation>();
		// Errors are swallowed, so the caller gets the stations parsed before the failure or an
		// empty list, never null.
		try{
			String result = NetworkUtil.download("https://flight.app-host.example/atcwsss.php", null);

			JSONArray array = new JSONArray(result);
			for(int i = 0; i < array.length();i++){
				JSONObject obj = array.getJSONObject(i);
				AtcStation item = new AtcStation();
				item.setName(obj.getString("name"));
				item.setRunning(obj.getBoolean("running"));
				// optString, unlike the getString calls, does not throw when "id" is missing.
				item.setChannelId(obj.optString("id"));
				JSONArray array2 = obj.getJSONArray("freq");
				// Each entry of "freq" adds one facility/frequency pair to the station, in array
				// order.
				for(int j = 0; j < array2.length(); j++){
					JSONObject obj2 = array2.getJSONObject(j);
					item.addDetail(obj2.getString("facility"), obj2.getString("freq"));
				}
				data.add(item);
			}
		}catch(Exception e){
		}
		
		return data;
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	public void setStations(List<AtcStation> stations){
		this.stations = stations;
		if(isStarted()) super.deliverResult(stations);
	}

	@Override
	public List<AtcStation> loadInBackground() {		
		return fetchStations();
	}
	
	public void publishStations(List<AtcStation> data){
		super.onCanceled(data);
	}
	
	@Override
	public void deliverResult(List<AtcStation> data) {
		setStations(data);
	}
	
	@Override
	public void onCanceled(List<AtcStation> data){
		publishStations(data);
	}
	
	@Override
	protected void onStartLoading() {
		// If we currently have a result available, deliver it
        // immediately.
        if (stations != null) {
        	setStations(stations);
        }

        // A reload also happens whenever a content change was signalled, even with a cached list.
        if (takeContentChanged() || stations == null) {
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
        if (stations != null) {
        	stations = null;
        }
	}

}

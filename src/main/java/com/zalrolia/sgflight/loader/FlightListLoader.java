/*
 * Loads one of four flight tables, picked by QueryType, for a date and optional terminal, or
 * searches them by free text, flight number or registration. The constructor reads every query
 * value from the Bundle once. fetchFlights turns these values into an encoded request, downloads a
 * JSON array and maps each element to an ArrivalFlight, DepartureFlight or plain FlightInfo
 * according to the type. It keeps only the flights that FlightUtils.matchesFilter accepts with the
 * stored preferences. The result is cached in flights for redelivery on restart and cleared on
 * reset.
 */
package com.zalrolia.sgflight.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.zalrolia.sgflight.model.ArrivalFlight;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.util.FlightUtils;
import com.zalrolia.util.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightListLoader extends AsyncTaskLoader<List<FlightInfo>> {
	/**
	 * Each value chooses both the table code sent to the server and which class and JSON keys are
	 * used for every element.
	 */
	public enum QueryType{
		ARR, DEP, CARARR, CARDEP
	};
	
	private final String baseUrl = "https://api.app-host.example/";
	/**
	 * Kept whole so getArgs can return the original arguments.
	 */
	private final Bundle args;
	private final String date, term, query, flight, reg;
	private final QueryType type;
	private List<FlightInfo> flights;
	
	public FlightListLoader(Context context, QueryType type, Bundle args){
		super(context);
		this.args = args;
		// Any of these five may be null if the Bundle lacks it; the code below treats null and ""
		// alike for query, flight, reg and term, while date is appended without a check.
		date = args.getString("date");
		term = args.getString("term");
		query = args.getString("query");
		flight = args.getString("flight");
		reg = args.getString("reg");
		this.type = type;
	}
	
	public List<FlightInfo> fetchFlights(){
		String token = NetworkUtil.requestToken(baseUrl);
		// With no token no request is made and null is returned, which is distinct from the empty
		// list used for no results.
		if(token == null) return null;
		
		List<FlightInfo> data = new ArrayList<FlightInfo>();
		SharedPreferences pref = getContext().getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE);
		String lang = pref.getString("lang", "en");
		
		Uri.Builder builder = new Uri.Builder();
		
		// True when at least one of query, flight or reg is non-empty; when all three are empty,
		// the plain table listing in the else branch is requested.
		if(this.query != null && !this.query.equals("") || this.flight != null && !this.flight.equals("") || this.reg != null && !this.reg.equals("")){
		
			// Free-text search is used only when query is the sole non-empty value of the three.
			if(this.query != null && !this.query.equals("") && 
					(this.flight == null || this.flight.equals("")) &&
					(this.reg == null || this.reg.equals(""))) {
				builder.appendQueryParameter("type", "search");
				try {
					builder.appendQueryParameter("search", URLEncoder.encode(this.query, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					return data;
				}
			}
			
			// History lookup needs an empty query and at least one of flight or reg.
			if((this.query == null || this.query.equals("")) &&
					(
							(this.flight != null && !this.flight.equals("")) ||
							(this.reg != null && !this.reg.equals(""))
					)
			) {
				builder.appendQueryParameter("type", "com.zalrolia.sgflight".contains("pro") ? "history_pro" : "history");
				try {
					// Registration takes precedence, so with both reg and flight set, only reg is
					// sent.
					if(this.reg != null && !this.reg.equals("")) builder.appendQueryParameter("reg", URLEncoder.encode(this.reg, "utf-8"));
					else builder.appendQueryParameter("flight", URLEncoder.encode(this.flight, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					return data;
				}
			}
			
			// In search and history mode the table code goes in a separate "table" parameter,
			// while in the plain listing below it becomes the "type" value itself.
			switch(type){
			case ARR: builder.appendQueryParameter("table", "arr"); break;
			case DEP: builder.appendQueryParameter("table", "dep"); break;
			case CARARR: builder.appendQueryParameter("table", "carr"); break;
			case CARDEP: builder.appendQueryParameter("table", "cdep"); break;
			}
			
		}else{
			switch(type){
			case ARR: builder.appendQueryParameter("type", "arr"); break;
			case DEP: builder.appendQueryParameter("type", "dep"); break;
			case CARARR: builder.appendQueryParameter("type", "carr"); break;
			case CARDEP: builder.appendQueryParameter("type", "cdep"); break;
			}
		}
		
		builder.appendQueryParameter("version", "1.4.7");
		builder.appendQueryParameter("key", System.currentTimeMillis()+"");
		builder.appendQueryParameter("date", date);
		builder.appendQueryParameter("lang", lang);
		builder.appendQueryParameter("token", token);
		// A terminal of "All" or null sends no terminal filter; otherwise every "T" is removed, so
		// "T2" becomes "2".
		if(term != null && !term.equals("All")) builder.appendQueryParameter("term", term.replace("T", ""));
		Uri.Builder builder2 = new Uri.Builder();
		builder2.appendQueryParameter("s", "sgflight");
		builder2.appendQueryParameter("q", FlightUtils.encodeQuery(getContext(), builder.build().getEncodedQuery()));
		try{
			
			
			String result = NetworkUtil.download(baseUrl, builder2.build().getEncodedQuery());
			JSONArray array = new JSONArray(result);
			// An empty array, or a first element whose MESS is "NO_RESULT", yields an empty list
			// rather than null.
			if(array.length() == 0) return data;
			if(!array.getJSONObject(0).isNull("MESS") && array.getJSONObject(0).getString("MESS").equals("NO_RESULT")) return data;
			FlightInfo info;
			ArrivalFlight f1;
			DepartureFlight f2;
			// Every element is parsed with the type given to the constructor, and one missing key
			// throws and discards the whole list.
			for(int i = 0; i < array.length(); i++){
				JSONObject obj = array.getJSONObject(i);
				switch(type){
				case ARR: 
					f1 = new ArrivalFlight();
					f1.setDate(obj.getString("date"));
					f1.setScheduledTime(new Date(obj.getLong("time")));
					f1.setFlightNo(obj.getString("flight"));
					f1.setCity(obj.getString("ori"));
					f1.setAirline(obj.getString("airline"));
					f1.setTerminal(obj.getString("term"));
					f1.setBelt(obj.getString("belt"));
					f1.setStatus(obj.getString("status"));
					f1.setStatusId(obj.getString("statid"));
					f1.setAircraft(obj.getString("aircraft"));
					f1.setCityCode(obj.getString("citycode"));
					f1.setAgent(obj.getString("agent"));
					f1.setEnglishStatus(obj.getString("statusEng"));
					f1.setRegistration(obj.getString("reg"));
					f1.setEstimatedTime(obj.getString("atime"));
					f1.setRouteCode(obj.getString("via"));
					f1.setCodeshares(obj.getString("slave"));
					f1.setType("arr");
					// Flights rejected by the preference filter are dropped here, so the list can
					// be shorter than the array.
					if(FlightUtils.matchesFilter(pref, f1)) data.add(f1);
					break;
				case DEP:
					f2 = new DepartureFlight();					
					f2.setDate(obj.getString("date"));
					f2.setScheduledTime(new Date(obj.getLong("time")));
					f2.setFlightNo(obj.getString("flight"));
					f2.setCity(obj.getString("dest"));
					f2.setAirline(obj.getString("airline"));
					f2.setTerminal(obj.getString("term"));
					f2.setAisle(obj.getString("aisle"));
					f2.setGate(obj.getString("gate"));
					f2.setStatus(obj.getString("status"));
					f2.setStatusId(obj.getString("statid"));
					f2.setAircraft(obj.getString("aircraft"));
					f2.setRegistration(obj.getString("reg"));
					f2.setCityCode(obj.getString("citycode"));
					f2.setAgent(obj.getString("agent"));
					f2.setEnglishStatus(obj.getString("statusEng"));
					f2.setEstimatedTime(obj.getString("atime"));
					f2.setRouteCode(obj.getString("via"));
					f2.setCodeshares(obj.getString("slave"));
					f2.setType("dep");
					// Departures are the only type that reads hasCheckin, and only when it is
					// present and not null; 1 means true.
					if(!obj.isNull("hasCheckin")){
						f2.setHasCheckin(obj.getInt("hasCheckin") == 1);
					}
					if(FlightUtils.matchesFilter(pref, f2)) data.add(f2);
					break;
				// Reads the same keys as ARR except belt and agent, into a plain FlightInfo tagged
				// "arr".
				case CARARR:
					info = new FlightInfo();
					info.setDate(obj.getString("date"));
					info.setScheduledTime(new Date(obj.getLong("time")));
					info.setFlightNo(obj.getString("flight"));
					info.setCity(obj.getString("ori"));
					info.setAirline(obj.getString("airline"));
					info.setStatus(obj.getString("status"));
					info.setStatusId(obj.getString("statid"));
					info.setAircraft(obj.getString("aircraft"));
					info.setCityCode(obj.getString("citycode"));
					info.setEnglishStatus(obj.getString("statusEng"));
					info.setRegistration(obj.getString("reg"));
					info.setEstimatedTime(obj.getString("atime"));
					info.setTerminal(obj.getString("term"));
					info.setRouteCode(obj.getString("via"));
					info.setCodeshares(obj.getString("slave"));					
					info.setType("arr");
					if(FlightUtils.matchesFilter(pref, info)) data.add(info);
					break;
				// Mirrors DEP without aisle, gate, agent and hasCheckin, into a plain FlightInfo
				// tagged "dep".
				case CARDEP: 
					info = new FlightInfo();
					info.setDate(obj.getString("date"));
					info.setScheduledTime(new Date(obj.getLong("time")));
					info.setFlightNo(obj.getString("flight"));
					info.setCity(obj.getString("dest"));
					info.setAirline(obj.getString("airline"));
					info.setStatus(obj.getString("status"));
					info.setStatusId(obj.getString("statid"));
					info.setAircraft(obj.getString("aircraft"));
					info.setCityCode(obj.getString("citycode"));
					info.setEnglishStatus(obj.getString("statusEng"));
					info.setRegistration(obj.getString("reg"));
					info.setEstimatedTime(obj.getString("atime"));
					info.setTerminal(obj.getString("term"));
					info.setRouteCode(obj.getString("via"));
					info.setCodeshares(obj.getString("slave"));					
					info.setType("dep");
					if(FlightUtils.matchesFilter(pref, info)) data.add(info);
					break;
				}
			}
			
		}catch(Exception e){
			// Unlike the empty-result exits above, a download or parse failure returns null.
			return null;
		}
		return data;
	}
	
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	/**
	 * Caches first and delivers only when started; while stopped the list waits in flights until
	 * onStartLoading resends it.
	 */
	public void setFlights(List<FlightInfo> flights){
		this.flights = flights;
		if(isStarted()) super.deliverResult(flights);
	}

	@Override
	public List<FlightInfo> loadInBackground() {		
		return fetchFlights();
	}
	
	public void publishFlights(List<FlightInfo> data){
		super.onCanceled(data);
	}
	
	@Override
	public void deliverResult(List<FlightInfo> data) {
		setFlights(data);
	}
	
	@Override
	public void onCanceled(List<FlightInfo> data){
		publishFlights(data);
	}
	
	@Override
	protected void onStartLoading() {
		// If we currently have a result available, deliver it
        // immediately.
        if (flights != null) {
        	setFlights(flights);
        }

        // A reload also runs after a signalled content change, even when a cached list was just
        // redelivered.
        if (takeContentChanged() || flights == null) {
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
        if (flights != null) {
        	flights = null;
        }
	}
	
	/**
	 * Returns the same Bundle passed to the constructor.
	 */
	public Bundle getArgs(){
		return args;
	}
	
}

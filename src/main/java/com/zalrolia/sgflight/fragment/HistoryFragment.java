/*
 * Shows the past records of one flight in a list, with the loader args taken from the
 * HistoryActivity that hosts it: flight, registration, date and type. The type picks the loader's
 * query type, and each finished load fills or refreshes a HISTORY mode adapter, then reports
 * failed or empty loads by toast.
 */
package com.zalrolia.sgflight.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.zalrolia.sgflight.HistoryActivity;
import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.adapter.FlightListAdapter;
import com.zalrolia.sgflight.loader.FlightListLoader;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Hides the list, showing progress, until the first load finishes.
		setListShown(false);
		Bundle args = new Bundle();
		args.putString("flight", ((HistoryActivity) getActivity()).getFlight());
		args.putString("reg", ((HistoryActivity) getActivity()).getRegistration());
		args.putString("date", ((HistoryActivity) getActivity()).getDate());
		args.putString("type", ((HistoryActivity) getActivity()).getType());
		getLoaderManager().initLoader(0, args, this);
	}
	
	@Override
	public void onLoadFinished(Loader<List<FlightInfo>> loader, List<FlightInfo> result) {
		showHistory(loader, result);
	}

	@Override
	public Loader<List<FlightInfo>> onCreateLoader(int id, Bundle args) {
		// Types arr, dep and carr map to their own query types; any other type value gets CARDEP.
		if (args.getString("type").equals("arr")) {
			return new FlightListLoader(getActivity(), FlightListLoader.QueryType.ARR, args);
		} else if (args.getString("type").equals("dep")) {
			return new FlightListLoader(getActivity(), FlightListLoader.QueryType.DEP, args);
		} else if (args.getString("type").equals("carr")) {
			return new FlightListLoader(getActivity(), FlightListLoader.QueryType.CARARR, args);
		}
		return new FlightListLoader(getActivity(), FlightListLoader.QueryType.CARDEP, args);
	}

	@Override
	public void onLoaderReset(final Loader<List<FlightInfo>> loader) {
	}
	
	public void showHistory(Loader<List<FlightInfo>> loader, List<FlightInfo> result) {

		List<FlightInfo> flightRows = result;
		// A null result is shown as an empty list, but the checks below still use the raw result
		// to choose the toast.
		if (flightRows == null) {
			flightRows = new ArrayList<FlightInfo>();
		}
		
		// The first load builds the adapter in HISTORY mode. Later loads replace its rows.
		if (adapter == null) {
			adapter = new FlightListAdapter((AppCompatActivity) getActivity(), flightRows, FlightListAdapter.ListMode.HISTORY);
			setListAdapter(adapter);
		} else {
			adapter.updateFlights(flightRows);
		}
		
		// The list appears with animation only while the fragment is resumed; before that it
		// appears at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		
		if (result == null) {
			if (NetworkUtil.isNetworkAvailable(getActivity()) == false) {
				Toast.makeText(getActivity(), getString(R.string.require_internet), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getString(R.string.nodata), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		if (result.size() == 0) {
			// An empty result only raises a toast, with no empty-state view in this screen.
			Toast.makeText(getActivity(), getString(R.string.notavail), Toast.LENGTH_SHORT).show();
			return;
		}
		
		registerForContextMenu(getListView());

	}
}

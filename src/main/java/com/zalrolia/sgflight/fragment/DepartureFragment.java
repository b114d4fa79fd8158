/*
 * Shows passenger departure flights: the loader is built with the DEP query type from the date,
 * terminal and optional query arguments, and each finished load updates the adapter before the
 * base class updates the status views.
 */
package com.zalrolia.sgflight.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.zalrolia.sgflight.adapter.FlightListAdapter;
import com.zalrolia.sgflight.loader.FlightListLoader;
import com.zalrolia.sgflight.model.FlightInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DepartureFragment extends FlightBaseFragment {

	@Override
	public void onLoadFinished(Loader<List<FlightInfo>> loader, List<FlightInfo> result) {
		showLoadedFlights(loader, result);
	}

	@Override
	public Loader<List<FlightInfo>> onCreateLoader(int id, Bundle args) {
		super.prepareLoading();
		return new FlightListLoader(getActivity(), FlightListLoader.QueryType.DEP, args);
	}

	public void showLoadedFlights(Loader<List<FlightInfo>> loader, List<FlightInfo> result) {

		FlightListLoader flightLoader = (FlightListLoader) loader;
		List<FlightInfo> flightRows = result;
		if (flightRows == null) {
			flightRows = new ArrayList<FlightInfo>();
		}

		// The adapter is rebuilt, and scrolled to the first flight not yet due, only on the first
		// load or when date, terminal or query differ from savedState. Otherwise rows are swapped
		// in place only on a forced reload, which keeps the scroll position.
		if (adapter == null || hasSearchChanged(flightLoader.getArgs(), savedState) == true) {
			adapter = new FlightListAdapter((AppCompatActivity) getActivity(), flightRows, FlightListAdapter.ListMode.NORMAL);
			setListAdapter(adapter);
			getListView().setSelection(findNearestFlightIndex(flightRows));
			savedState = flightLoader.getArgs();
			lastUpdated = new Date();
		} else if (forceReload == true) {
			adapter.updateFlights(flightRows);
			lastUpdated = new Date();
		}

		// Gets the raw result, so a null load still raises the offline or no-data toast while the
		// list shows empty.
		super.showResults(result);
	}

}

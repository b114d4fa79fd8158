/*
 * Shows arrival flights loaded by a FlightListLoader of type ARR, building on FlightBaseFragment
 * for loading and result handling.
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

public class ArrivalFragment extends FlightBaseFragment {

	/**
	 * Called when a previously created loader has finished its load.
	 */
	@Override
	public void onLoadFinished(Loader<List<FlightInfo>> loader, List<FlightInfo> data) {
		showArrivals(loader, data);
	}

	@Override
	public Loader<List<FlightInfo>> onCreateLoader(int id, Bundle args) {
		super.prepareLoading();

		return new FlightListLoader(getActivity(), FlightListLoader.QueryType.ARR, args);
	}

	public void showArrivals(final Loader<List<FlightInfo>> ld, List<FlightInfo> results) {
		List<FlightInfo> flights = results;
		if (flights == null) {
			flights = new ArrayList<FlightInfo>();
		}

		// A new adapter is made, and the list is scrolled to the flight from
		// findNearestFlightIndex, only on the first load or when the loader's arguments differ
		// from savedState. The args are then remembered for the next comparison. Otherwise,
		// flights are swapped into the existing adapter only when forceReload is set.
		if (adapter == null || hasSearchChanged(((FlightListLoader)ld).getArgs(), savedState)) {
			adapter = new FlightListAdapter((AppCompatActivity) getActivity(), flights, FlightListAdapter.ListMode.NORMAL);
			setListAdapter(adapter);
			getListView().setSelection(findNearestFlightIndex(flights));

			savedState = ((FlightListLoader)ld).getArgs();
			lastUpdated = new Date();
		}
		else {
			if (forceReload) {
				adapter.updateFlights(flights);
				lastUpdated = new Date();
			}
		}

		// The base class receives the original results, which may be null.
		super.showResults(results);
	}
}

/*
 * Lists airlines under an inflated header. onActivityCreated hides the list and starts an
 * AirlineLoader; when data arrives, showAirlines installs a new AirlineAdapter, shows the list and
 * explains an empty result with a toast. Tapping a row marks it as selected in the adapter.
 */
package com.zalrolia.sgflight.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.adapter.AirlineAdapter;
import com.zalrolia.sgflight.loader.AirlineLoader;
import com.zalrolia.sgflight.model.Airline;
import com.zalrolia.util.NetworkUtil;

import java.util.List;

public class AirlineFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Airline>> {

	private AirlineAdapter adapter;

	@Override
	public void onLoadFinished(Loader<List<Airline>> loader, List<Airline> data) {
		showAirlines(loader, data);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list stays hidden behind ListFragment's progress view until showAirlines reveals it.
		setListShown(false);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout header = new LinearLayout(getActivity());
		inflater.inflate(R.layout.airlineheader, header, true);
		// The header is added before any adapter is set, which older ListView versions require for
		// addHeaderView.
		getListView().addHeaderView(header);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<Airline>> onCreateLoader(int id, Bundle args) {
		return new AirlineLoader(getActivity());
	}

	/**
	 * Subtracts one to map list rows to adapter indices; for example, the first airline at row 1
	 * becomes index 0.
	 */
	public void onListItemClick(final ListView lst, final View container, final int position, final long arg3) {
		// position 0 is the header view
		if (position > 0)
			adapter.setSelectedPosition(position - 1);
	}

	@Override
	public void onLoaderReset(Loader<List<Airline>> loader) {
	}

	public void showAirlines(final Loader<List<Airline>> loader, final List<Airline> results) {
		adapter = new AirlineAdapter(getActivity(), results);
		setListAdapter(adapter);

		// Animating only when resumed avoids a fade while the fragment is not yet on screen, such
		// as on first creation or restore.
		if (isResumed()) {
			setListShown(true);
		}
		else {
			setListShownNoAnimation(true);
		}

		if (results.size() == 0) {
			if (!NetworkUtil.isNetworkAvailable(getActivity())) {
				Toast.makeText(getActivity(), getString(R.string.require_internet), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getActivity(), getString(R.string.nodata), Toast.LENGTH_SHORT).show();
			}
		}
	}

}

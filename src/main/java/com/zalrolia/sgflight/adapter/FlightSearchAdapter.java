/*
 * Offers flight numbers and callsigns from a tracker map as search suggestions. The filter builds
 * the matching names on a worker thread, and publishResults swaps them into filteredList and
 * refreshes the list. getCount and getItem read only filteredList, so the base class object list
 * plays no part here. filteredList is first set when a filter result with values is published.
 */
package com.zalrolia.sgflight.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.zalrolia.sgflight.model.FlightTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlightSearchAdapter extends FilterableArrayAdapter implements Filterable {

	/**
	 * The map is not copied, so each filter pass reads its current contents.
	 */
	private final Map<String, FlightTracker> trackers;
	private ArrayList<String> filteredList;

	public FlightSearchAdapter(final Context context, final int layout, final Map<String, FlightTracker> trackers) {
		super(context, layout);
		this.trackers = trackers;
	}

	@Override
	public int getCount() {
		return filteredList.size();
	}

	@Override
	public Object getItem(final int position) {
		return getItemAt(position);
	}

	/**
	 * A position past the end yields an empty string instead of throwing.
	 */
	public String getItemAt(final int position) {
		if (position < getCount()) return filteredList.get(position);
		return "";
	}
	
	@Override
	public Filter getFilter() {
		// A new Filter is created on every call, unlike the cached filter in the base class.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(final CharSequence constraint) {
				final FilterResults filterResults = new FilterResults();
				// A null constraint leaves filteredList unchanged and reports zero results, which
				// invalidates the view. This runs on a worker thread, so filteredList itself is only
				// replaced in publishResults, on the UI thread.
				if (constraint != null) {
					ArrayList<String> names = filterTrackers(constraint.toString());
					filterResults.values = names;
					filterResults.count = names.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(final CharSequence constraint, final FilterResults results) {
				// When results carry no values, for example after a null constraint, the previous
				// list is kept.
				if (results != null && results.values != null) filteredList = (ArrayList<String>) results.values;
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	// Both names of every tracker, sorted, that contain the upper-cased constraint
	private ArrayList<String> filterTrackers(final String constraint) {
		ArrayList<String> filteredList = new ArrayList<>();
		List<String> names = new ArrayList<>();
		FlightTracker tracker;
		// Each tracker contributes two names. For "12", both "AB12" and "XYZ12" from one tracker
		// would appear in the list.
		for (final Map.Entry<String, FlightTracker> entryty : trackers.entrySet()) {
			tracker = entryty.getValue();
			names.add(tracker.getFlightNumber());
			names.add(tracker.getCallsign());
		}
		Collections.sort(names);
		for (String name : names) {
			// This is a substring match, not a prefix match. Only the constraint is upper-cased,
			// so a name containing lower-case letters can fail to match.
			if (name.contains(constraint.toUpperCase(Locale.ENGLISH))) filteredList.add(name);
		}
		return filteredList;
	}
}

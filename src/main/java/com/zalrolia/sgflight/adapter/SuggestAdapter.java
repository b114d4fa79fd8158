/*
 * Supplies autocomplete suggestions. With no text typed it lists recent searches from
 * FlightDatabase, and with text it asks a remote service for hints. The filter builds the new list
 * on a background thread in performFiltering and swaps it into suggestions on the UI thread in
 * publishResults; getCount and getItem then read from that list.
 */
package com.zalrolia.sgflight.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.Filter;
import android.widget.Filterable;

import com.zalrolia.sgflight.util.FlightUtils;
import com.zalrolia.util.NetworkUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

public class SuggestAdapter extends FilterableArrayAdapter implements Filterable {

	@Override
	public Object getItem(int index) {
		return getSuggestion(index);
	}

	private final String apiBase = "https://api.flightdata.example/";

	private ArrayList<String> suggestions;

	public SuggestAdapter(final Context context, final int textViewResourceId) {
		super(context, textViewResourceId);

		// Loading history here gives the dropdown entries before the first filter pass.
		suggestions = loadHistory();
	}

	@Override
	public int getCount() {
		return suggestions.size();
	}

	public String getSuggestion(final int index) {
		return suggestions.get(index);
	}

	@Override
	public android.widget.Filter getFilter() {
		final android.widget.Filter filter = new android.widget.Filter() {
			@Override
			protected FilterResults performFiltering(final CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// Null or empty input falls back to history, so clearing the field shows recent
				// searches again.
				if (constraint != null && constraint.length() > 0) {
					filterResults.values = fetchSuggestions(constraint.toString());
					filterResults.count = ((ArrayList<String>) filterResults.values).size();
				}
				else {
					filterResults.values = loadHistory();
					filterResults.count = ((ArrayList<String>) filterResults.values).size();
				}

				return filterResults;
			}

			@Override
			protected void publishResults(final CharSequence contraint, final FilterResults results) {
				// A zero count, whether from no hints or a failed fetch, empties the list and
				// invalidates the dropdown instead of keeping stale entries.
				if (results != null && results.count > 0) {
					suggestions = (ArrayList<String>) results.values;
					notifyDataSetChanged();
				}
				else {
					suggestions = new ArrayList<String>();
					notifyDataSetInvalidated();
				}
			}
		};

		return filter;
	}

	/**
	 * Builds the plain query from the search term, the language from preferences (default "en")
	 * and a token. Its encoded form goes through FlightUtils.encodeQuery into the "q" parameter,
	 * and the "hint" field is read from each object in the returned JSON array. Any exception ends
	 * the work and returns whatever hints were collected, possibly none.
	 */
	private ArrayList<String> fetchSuggestions(final String term) {

		ArrayList<String> suggestion = new ArrayList<String>();

		final String prefkey = "SGFPrefsFile";
		String lang = getContext().getSharedPreferences(prefkey, Context.MODE_PRIVATE).getString("lang", "en");

		String token = NetworkUtil.requestToken(apiBase);

		try {

			Uri.Builder builder = new Uri.Builder();
			builder.appendQueryParameter("type", "suggest");
			builder.appendQueryParameter("search", URLEncoder.encode(term, "utf-8"));
			builder.appendQueryParameter("version", "1.4.7");
			builder.appendQueryParameter("key", Long.toString(System.currentTimeMillis()));
			builder.appendQueryParameter("lang", lang);
			builder.appendQueryParameter("token", token);

			final String urlstr = apiBase;

			// The plain query is wrapped into the "q" parameter
			Uri.Builder secure = new Uri.Builder();
			secure.appendQueryParameter("s", "sgflight");
			secure.appendQueryParameter("q", FlightUtils.encodeQuery(getContext(), builder.build().getEncodedQuery()));

			String returned = NetworkUtil.download(urlstr, secure.build().getEncodedQuery());

			JSONArray jArray = new JSONArray(returned);
			for (int i = 0; i < jArray.length(); i++) {
				suggestion.add(jArray.getJSONObject(i).getString("hint"));
			}

		} catch (Exception ignored) {
		}

		return suggestion;
	}

	private ArrayList<String> loadHistory() {
		return FlightDatabase.getInstance(getContext()).getRecentSearches();
	}
}

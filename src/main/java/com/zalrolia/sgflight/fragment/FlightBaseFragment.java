/*
 * Base for the flight list screens, owning the filters shown above the list: date in yyyy-M-d form
 * for GMT+08:00, terminal, and search query. Each filter change builds a Bundle with date, term
 * and, while a search is active, query, then restarts loader 0; subclasses turn those args into a
 * loader and call prepareLoading, then showResults. The search state lives both in searchActive
 * and query here and in the application object, so a rebuilt options menu can restore or drop the
 * search. forceReload marks a user refresh so subclasses update rows even when the args are
 * unchanged.
 */
package com.zalrolia.sgflight.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlightApp;
import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.adapter.SuggestAdapter;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.util.ArrayAdapterSearchView;
import com.zalrolia.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class FlightBaseFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItem.OnActionExpandListener {

	/**
	 * All three formats use GMT+08:00, so the dates and times shown follow that zone whatever the
	 * device zone is.
	 */
	protected SimpleDateFormat dateFormat;
	protected SimpleDateFormat dayFormat;
	protected SimpleDateFormat timeFormat;
	protected String selectedDate;
	protected String selectedTerm;
	/**
	 * Time of the last adapter build or row update, set by subclasses and shown as "as of ...
	 * SGT".
	 */
	protected Date lastUpdated;
	/**
	 * Args of the load that last built the adapter, which subclasses compare against through
	 * hasSearchChanged.
	 */
	protected Bundle savedState;

	protected boolean forceReload = false;
	protected boolean searchActive = false;
	protected String query;

	// Suggest Search
	private ArrayAdapterSearchView searchView;
	private SuggestAdapter autoCompleteAdapter;

	// UI
	private View progressHolder;
	private View noResultHolder;
	private View noDataHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		dateFormat = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		dayFormat = new SimpleDateFormat("yyyy-M-d (EEEE)", getResources().getConfiguration().locale);
		dayFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		timeFormat = new SimpleDateFormat("d/M HH:mm", Locale.ENGLISH);
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		// Starts on today's date in GMT+08:00, in the same form the date lists and onDateSet
		// produce.
		selectedDate = dateFormat.format(new Date());

		// Suggest adapter
		autoCompleteAdapter = new SuggestAdapter(this.getActivity(), R.layout.autocomplete_list_item);
		// Terminal
		selectedTerm = "All";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View listView = inflater.inflate(R.layout.flight, container, false);

		((TextView) listView.findViewById(R.id.date)).setText(selectedDate);

		progressHolder = listView.findViewById(R.id.progressBarHolder);
		noResultHolder = listView.findViewById(R.id.noResultHolder);
		noDataHolder = listView.findViewById(R.id.noDataHolder);

		listView.findViewById(R.id.date_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				showDatePicker();
			}
		});

		((TextView) listView.findViewById(R.id.term_filter)).setText(selectedTerm);
		listView.findViewById(R.id.term_filter_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				showTermPicker();
			}
		});

		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		Bundle args = new Bundle();
		args.putString("date", selectedDate);
		args.putString("term", selectedTerm);
		// initLoader keeps an existing loader, so a recreated view gets the loaded data again
		// instead of a new fetch.
		getLoaderManager().initLoader(0, args, this);
		// Does nothing on a first start, since lastUpdated is still null.
		updateLastUpdated();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		addMenuItems(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	protected void addMenuItems(Menu optionsMenu) {

		// Item ids 1001 (search) and 1002 (refresh) are matched by number in
		// onOptionsItemSelected.
		MenuItem searchMenu = optionsMenu.add(0, 1001, 0, R.string.tab_search).setIcon(R.drawable.ic_menu_search);
		searchMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchMenu.setActionView(new ArrayAdapterSearchView(getActivity()));
		searchMenu.setOnActionExpandListener(this);
		searchView = (ArrayAdapterSearchView) searchMenu.getActionView();

		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setSubmitButtonEnabled(true);

		searchView.getSearchAutoComplete().setAdapter(autoCompleteAdapter);
		searchView.getSearchAutoComplete().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.mid_font_size));

		searchView.getSearchAutoComplete().setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				searchView.getSearchAutoComplete().showDropDown();
			}
		});

		searchView.getSearchAutoComplete().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int position, long paramLong) {
				// Submits the chosen suggestion, which runs onQueryTextSubmit and so search.
				searchView.setQuery(autoCompleteAdapter.getSuggestion(position).toString(), true);
			}
		});

		// Search was active but is no longer flagged in the app: reload without the query
		if (searchActive && ((SGFlightApp) this.getActivity().getApplication()).isSearchActive() == false) {
			Bundle args = new Bundle();
			args.putString("date", selectedDate);
			args.putString("term", selectedTerm);
			this.getLoaderManager().restartLoader(0, args, this);
			searchActive = false;
		}

		// Restore a query kept by the app
		String restoredSearchQuery = ((SGFlightApp) getActivity().getApplication()).getSearchQuery();
		if (restoredSearchQuery != null) {
			// Expanding the item comes before setting the query so the restored text appears in
			// the open search field. A search runs only if the app marks it active and it differs
			// from the query already loaded, which avoids a duplicate reload.
			searchMenu.expandActionView();
			searchView.setIconified(false);
			searchView.setQuery(restoredSearchQuery, false);
			if (((SGFlightApp) getActivity().getApplication()).isSearchActive() && !(restoredSearchQuery.equals(query))) {
				search(restoredSearchQuery);
			}
			searchView.clearFocus();
		}

		optionsMenu.add(0, 1002, 1, R.string.refresh).setIcon(R.drawable.ic_menu_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing the search item clears the search just as the close button does.
		onClose();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1002) {
			// Makes the subclass push the new rows into the existing adapter even though the date,
			// term and query args are unchanged.
			forceReload = true;
			Bundle args = new Bundle();
			args.putString("date", selectedDate);
			args.putString("term", selectedTerm);

			// A blank active query is left out, so the refresh loads the unfiltered list.
			if (searchActive && query.trim().equals("") == false) {
				args.putString("query", query);
			}
			getLoaderManager().restartLoader(0, args, this);

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(final String query) {
		// Only non-blank text is stored; clearing the field keeps the previous query in the app
		// until onClose.
		if (query != null && query.trim().equals("") == false) {
			((SGFlightApp) getActivity().getApplication()).setSearchQuery(query);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(final String query) {
		searchView.clearFocus();
		search(query);
		return true;
	}

	/**
	 * Returning false lets SearchView run its own close handling after the search is cleared.
	 */
	@Override
	public boolean onClose() {
		((SGFlightApp) getActivity().getApplication()).setSearchActive(false);
		((SGFlightApp) getActivity().getApplication()).setSearchQuery(null);
		if (searchActive) {
			Bundle args = new Bundle();
			args.putString("date", selectedDate);
			args.putString("term", selectedTerm);
			this.getLoaderManager().restartLoader(0, args, this);
			searchActive = false;
		}
		return false;
	}

	protected void prepareLoading() {
		showLoading();
	}

	/**
	 * Called by subclasses after they update the adapter. Null means the load failed and only a
	 * toast is shown: offline or no data. An empty list shows the no-result view during a search,
	 * or the no-data view otherwise.
	 */
	protected void showResults(List<FlightInfo> result) {

		hideLoading();
		forceReload = false;
		updateLastUpdated();

		if (result == null) {
			if (NetworkUtil.isNetworkAvailable(getActivity()) == false) {
				Toast.makeText(getActivity(), getString(R.string.require_internet), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getString(R.string.nodata), Toast.LENGTH_SHORT).show();
			}
			return;
		}

		if (result.size() == 0) {
			if (searchActive) {
				noResultHolder.setVisibility(View.VISIBLE);
			} else {
				noDataHolder.setVisibility(View.VISIBLE);
			}
			return;
		}

		// Context menus are registered only when there are rows to act on.
		registerForContextMenu(getListView());

	}

	@Override
	public void onLoaderReset(final Loader<List<FlightInfo>> loader) {
		hideLoading();
	}

	/**
	 * Returns the position of the first flight whose scheduled time is now or later, or 0 if there
	 * is none, including an empty list. For example, with times past, past, future, future it
	 * returns 2.
	 */
	public int findNearestFlightIndex(List<FlightInfo> flights) {
		int i = 0;
		int index = i;
		for (FlightInfo flight : flights) {
			if (flight.getScheduledTime().getTime() >= new Date().getTime()) {
				index = i;
				break;
			}
			i++;
		}
		return index;
	}

	/**
	 * A blank query still marks the search active but does not reload, so later date or term
	 * changes send the blank query along.
	 */
	public void search(final String query) {

		// store the fact that user made an active search
		((SGFlightApp) getActivity().getApplication()).setSearchActive(true);
		searchActive = true;
		this.query = query;

		if (query.trim().equals("") == false) {

			// reload with the query
			forceReload = true;
			Bundle args = new Bundle();
			args.putString("date", selectedDate);
			args.putString("term", selectedTerm);
			args.putString("query", query);

			getLoaderManager().restartLoader(0, args, this);

			// store in db for auto complete
			FlightDatabase.getInstance(getActivity()).saveSearch(query);

			// Google Analytics
			((SGFlightApp) getActivity().getApplication()).getTracker().send(
					new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("UI_ACTION").setAction("SEARCH").setLabel(query).build());
		}

	}

	/**
	 * Expects both bundles to hold date and term, and lastState to be non-null. The query is
	 * treated as changed when exactly one side has one or both have different text. For example, a
	 * new query against a last state with none returns true through the fourth check.
	 */
	protected boolean hasSearchChanged(final Bundle thisState, final Bundle lastState) {

		if (thisState.getString("date").equals(lastState.getString("date")) == false) {
			return true;
		}

		if (thisState.getString("term").equals(lastState.getString("term")) == false) {
			return true;
		}

		if (thisState.getString("query") != null && lastState.getString("query") != null
				&& thisState.getString("query").equals(lastState.getString("query")) == false) {
			return true;
		}

		if (thisState.getString("query") != null && thisState.getString("query").equals(lastState.getString("query")) == false) {
			return true;
		}

		if (lastState.getString("query") != null && lastState.getString("query").equals(thisState.getString("query")) == false) {
			return true;
		}

		return false;

	}

	protected void showDatePicker() {

		// Pro version has a full date picker, the free version a short list of days
		if ("com.zalrolia.sgflight".contains("pro")) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();

			DatePickerDialogFragment dateDialog = new DatePickerDialogFragment();
			dateDialog.setListenerFragment(this);
			dateDialog.show(ft, "datedialog");
		} else {
			// The short list holds four days in GMT+08:00, from two days ago to tomorrow. Each
			// label is formatted with its weekday and each value in the same yyyy-M-d form as
			// selectedDate.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
			final List<String> dayList = new ArrayList<String>();
			final List<String> dateList = new ArrayList<String>();

			cal.add(Calendar.DAY_OF_MONTH, -2);
			dayList.add(dayFormat.format(cal.getTime()));
			dateList.add(dateFormat.format(cal.getTime()));

			cal.add(Calendar.DAY_OF_MONTH, 1);
			dayList.add(dayFormat.format(cal.getTime()));
			dateList.add(dateFormat.format(cal.getTime()));

			cal.add(Calendar.DAY_OF_MONTH, 1);
			dayList.add(dayFormat.format(cal.getTime()));
			dateList.add(dateFormat.format(cal.getTime()));

			cal.add(Calendar.DAY_OF_MONTH, 1);
			dayList.add(dayFormat.format(cal.getTime()));
			dateList.add(dateFormat.format(cal.getTime()));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(getString(R.string.select_date));
			// indexOf gives -1 when selectedDate is not among the four days, and then no item is
			// checked.
			builder.setSingleChoiceItems(dayList.toArray(new CharSequence[0]), dateList.indexOf(selectedDate),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String date = dateList.get(which).toString();
							setDate(date);
							dialog.dismiss();
						}
					});

			builder.show();
		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// DatePicker months are zero-based, so one is added; the unpadded result, such as month
		// index 0 and day 5 giving "-1-5", matches the yyyy-M-d form.
		setDate(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
	}

	public void setDate(final String date) {
		// Changes are ignored while the fragment has no view, since the label and the loader args
		// depend on it.
		if (getView() != null) {
			selectedDate = date;

			((TextView) getView().findViewById(R.id.date)).setText(date);
			final Bundle args = new Bundle();
			args.putString("date", date);
			args.putString("term", selectedTerm);
			if (searchActive) {
				args.putString("query", query);
			}
			getLoaderManager().restartLoader(0, args, this);
		}
	}

	protected void showTermPicker() {

		// Labels are sent as the term argument unchanged, with "All" also being the starting
		// value.
		final CharSequence[] terminals = { "All", "T1", "T2", "T3", "T4" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.select_term));
		builder.setItems(terminals, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String selectedTerm = terminals[which].toString();
				setTerm(selectedTerm);
			}
		});
		builder.show();
	}

	public void setTerm(final String selectedTerm) {
		// As in setDate, a terminal change keeps the active query so the search stays filtered.
		if (this.getView() != null) {
			this.selectedTerm = selectedTerm;

			((TextView) this.getView().findViewById(R.id.term_filter)).setText(selectedTerm);
			final Bundle args = new Bundle();
			args.putString("date", selectedDate);
			args.putString("term", selectedTerm);
			if (searchActive) {
				args.putString("query", query);
			}
			this.getLoaderManager().restartLoader(0, args, this);
		}
	}

	private void updateLastUpdated() {
		if (getView() != null && lastUpdated != null) {
			String formattedLastUpdated = timeFormat.format(lastUpdated);
			((TextView) getView().findViewById(R.id.lastupdate)).setText(getString(R.string.asof) + " " + formattedLastUpdated + " SGT");
		}
	}

	protected void showLoading() {
		// The empty-state views are hidden on each new load; showResults shows one again if the
		// result is empty.
		progressHolder.setVisibility(View.VISIBLE);
		noResultHolder.setVisibility(View.GONE);
		noDataHolder.setVisibility(View.GONE);
	}

	protected void hideLoading() {
		progressHolder.setVisibility(View.GONE);
	}

}

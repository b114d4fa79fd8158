/*
 * Base for flight list screens. A tap toggles a row's expanded state, and a long press opens a
 * context menu whose entries depend on the flight's status, type, scheduled time and registration.
 * onCreateContextMenu tags its items with a group id from the class's simple name, and
 * onContextItemSelected handles only that group. It acts on the flight at the pressed position:
 * adding to or removing from the watch list, or opening history, details, sharing, radar tracking
 * or an airline check-in page. Share, radar and check-in first send an analytics event.
 */
package com.zalrolia.sgflight.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrolia.sgflight.HistoryActivity;
import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.RadarActivity;
import com.zalrolia.sgflight.SGFlightApp;
import com.zalrolia.sgflight.adapter.FlightListAdapter;
import com.zalrolia.sgflight.model.ArrivalFlight;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.util.FlightUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public abstract class BaseFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<FlightInfo>> {

	protected FlightListAdapter adapter;

	public void onListItemClick(final ListView lst, final View container, final int position, final long arg3) {
		adapter.toggleExpanded(position);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == getListView().getId()) {
			menu.setHeaderTitle(getString(R.string.option));

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int pos = info.position;

			FlightInfo details = (FlightInfo) getListView().getItemAtPosition(pos);
			// watch lists offer removal instead of adding
			boolean isRemove = "WatchFragment".equals(getClass().getSimpleName()) || "TraditionalWatchFragment".equals(getClass().getSimpleName());
			if (isRemove) {
				// Using the class name's hash as the group id lets onContextItemSelected skip
				// items from other fragments, since a context item selection is offered to every
				// fragment of the activity.
				menu.add(getClass().getSimpleName().hashCode(), R.string.remove, 0, getString(R.string.remove));
			}
			else if (!(details.getEnglishStatus().startsWith("Landed") || details.getEnglishStatus().startsWith("Depart") || details.getEnglishStatus().startsWith("Cancel"))) {
				menu.add(getClass().getSimpleName().hashCode(), R.string.add_to_watch, 0, getString(R.string.add_to_watch));
			}

			menu.add(getClass().getSimpleName().hashCode(), R.string.history, 1, getString(R.string.history));

			// 1000 * 60 * 60 * 24 is 86,400,000 ms, so details are offered only when the scheduled
			// time lies strictly within 24 hours either side of now. For example, a flight
			// scheduled 10 hours ago qualifies and one scheduled 30 hours ago does not.
			if (System.currentTimeMillis() - 1000 * 60 * 60 * 24 < details.getScheduledTime().getTime()
					&& details.getScheduledTime().getTime() < System.currentTimeMillis() + 1000 * 60 * 60 * 24) {
				menu.add(getClass().getSimpleName().hashCode(), R.string.detail, 2, getString(R.string.detail));
			}

			menu.add(getClass().getSimpleName().hashCode(), R.string.share, 3, getString(R.string.share));

			// Only a flight whose registration is not the empty string reaches the radar checks;
			// the arrival case also rejects null.
			if (!"".equals(details.getRegistration())) {

				// Arrivals qualify while their status is empty or starts with Confirm, Retime or
				// Delay. Departures qualify from the Depart status until two hours after their
				// estimated time.
				boolean showRadar = false;

				// getType is compared with "arr" and "dep" to tell the two directions
				// apart.
				if (details.getType().equals("arr")) {
					// Arrival
					if (details.getEnglishStatus().startsWith("Confirm") || details.getEnglishStatus().startsWith("Retime")
							|| details.getEnglishStatus().equals("") || details.getEnglishStatus().startsWith("Delay")) {
						if (details.getRegistration() != null && !"".equals(details.getRegistration())) {
							showRadar = true;
						}
					}
				} else if (details.getType().equals("dep")) {
					// Departure
					if (details.getEnglishStatus().startsWith("Depart")) {
						try {
							Date departTime = FlightUtils.parseEstimatedTime(details);
							Date now = new Date();
							// An estimated time in the future gives a negative difference, which
							// also passes; if parsing fails, showRadar stays false.
							if (now.getTime() - departTime.getTime() <= 7200000) { // 2 hours
								showRadar = true;
							}
						} catch (ParseException ignored) {

						}
					}
				}

				if (showRadar) {
					menu.add(getClass().getSimpleName().hashCode(), R.string.track_flight, 4, getString(R.string.track_flight));
				}
			}
			if (details instanceof DepartureFlight && isArrivalCheckinAllowed((DepartureFlight) details)) {
				menu.add(getClass().getSimpleName().hashCode(), R.string.checkin, 5, getString(R.string.checkin));
			}
		}
	}

	/**
	 * Requires hasCheckin. With scheduled time T, a check at T + 23 h returns true and one at T +
	 * 25 h returns false; any time before T also passes.
	 */
	private boolean isArrivalCheckinAllowed(DepartureFlight flight) {
		if (!flight.hasCheckin()) {
			return false;
		}
		long currentDate = new Date().getTime();
		long scheduledTime = flight.getScheduledTime().getTime();
		// only offered until 24 hours after the scheduled time
		if (currentDate >= scheduledTime + 86400000) {
			return false;
		}
		return true;
	}

	public boolean onContextItemSelected(final MenuItem item) {

		// Items from other fragments' menus fall through and return false, so another fragment can
		// handle them.
		if (item.getGroupId() == getClass().getSimpleName().hashCode()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int option = item.getItemId();

			int pos = info.position;
			FlightInfo flightinfo = (FlightInfo) getListView().getItemAtPosition(pos);
			// The first two characters of the flight number become the airline code used by the
			// check-in URL; for example, "AB 123" gives "AB". This requires at least two
			// characters.
			final String airlineCode = flightinfo.getFlightNo().substring(0, 2);

			if (option == R.string.add_to_watch) {
				FlightUtils.addToWatch(getActivity(), flightinfo);
			}
			else if (option == R.string.remove) {
				FlightUtils.removeFromWatch(getActivity(), flightinfo);
			}
			else if (option == R.string.history) {
				Intent intent = new Intent(getActivity(), HistoryActivity.class);
				intent.putExtra("flight", flightinfo.getFlightNo());
				intent.putExtra("date", flightinfo.getDate());

				// Arrival and departure flights pass their type unchanged. Any other FlightInfo
				// subclass gets a "c" prefix, so a type of "arr" would be sent as "carr".
				if (flightinfo instanceof ArrivalFlight || flightinfo instanceof DepartureFlight) {
					intent.putExtra("type", flightinfo.getType());
				}
				else {
					intent.putExtra("type", "c" + flightinfo.getType()); // cargo
				}
				getActivity().startActivity(intent);
			}
			else if (option == R.string.detail) {
				FlightListAdapter.showFlightDetails(getActivity(), flightinfo);
			}
			else if (option == R.string.share) {
				Tracker tracker = ((SGFlightApp) getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UI_ACTION")
						.setAction("SHARE")
						.setLabel("SHARE")
						.build());

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, flightinfo.getFlightNo());
				sendIntent.putExtra(Intent.EXTRA_TEXT, FlightUtils.flightSummary(getActivity(), flightinfo));
				getActivity().startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
			}
			else if (option == R.string.track_flight) {
				Tracker tracker = ((SGFlightApp) getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UI_ACTION")
						.setAction("RADAR")
						.setLabel(flightinfo.getFlightNo())
						.build());

				Intent sendIntent = new Intent(getActivity(), RadarActivity.class);
				// Spaces are removed for the radar search, so "AB 123" becomes "AB123".
				sendIntent.putExtra("searchFlight", flightinfo.getFlightNo().replace(" ", ""));
				getActivity().startActivity(sendIntent);
			} else if (option == R.string.checkin) {
				Tracker tracker = ((SGFlightApp) getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UI_ACTION")
						.setAction("CHECKIN")
						.setLabel("SHOW_CHECKIN")
						.build());

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The airline page opens only after confirmation, and setCancelable(false) means
				// the dialog closes only through its buttons. The language comes from the "lang"
				// value in SGFPrefsFile, defaulting to "en".
				builder.setMessage(R.string.checkin_confirm)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								String lang = getActivity().getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE).getString("lang", "en");
								String url = "http://flight.flightdata.example/sg/checkin.php?airline=" + airlineCode + "&lang=" + lang;
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								getActivity().startActivity(i);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.cancel();
							}
						});
				builder.show();
			}

			return true;
		}
		else {
			return false;
		}

	}

}

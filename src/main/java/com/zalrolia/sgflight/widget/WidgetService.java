/*
 * Supplies the rows of the flight widget's list, with one factory per adapter intent. The
 * framework calls onCreate once, then onDataSetChanged to reload flights from FlightDatabase, then
 * getCount and getViewAt for each row, and finally onDestroy. Each row picks one of three layouts
 * by flight subtype and fills in time, date, flight number, city and route, terminal, and belt or
 * gate. It colours the status text from the user's colour preferences, comparing the estimated and
 * scheduled times against a delay tolerance.
 */
package com.zalrolia.sgflight.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.model.ArrivalFlight;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.util.FlightUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new FlightViewsFactory(this.getApplicationContext(), intent);
	}

	class FlightViewsFactory implements RemoteViewsFactory {
		private Context context;
		private List<FlightInfo> flights = new ArrayList<FlightInfo>();
		private SimpleDateFormat timeFormat;
		private SimpleDateFormat dateFormat;
		private SharedPreferences prefs;
		private int widgetId;

		public FlightViewsFactory(Context applicationContext, Intent intent) {
			this.context = applicationContext;

			widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		@Override
		public void onCreate() {
			// Both formats are pinned to GMT+08:00, so times show in that zone whatever the
			// device's zone is.
			timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

			dateFormat = new SimpleDateFormat("dd/MM", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

			prefs = context.getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE);
		}

		@Override
		public void onDataSetChanged() {
			FlightDatabase db = FlightDatabase.getInstance(context);
			// Replaces the whole list on each call; getCount and getViewAt read only this
			// snapshot.
			flights = db.getFlights(false);
		}

		@Override
		public void onDestroy() {
			// Closes the shared database instance that onDataSetChanged obtained through
			// getInstance.
			FlightDatabase.closeInstance();
		}

		@Override
		public int getCount() {
			return flights.size();
		}

		@Override
		public RemoteViews getViewAt(int i) {

			FlightInfo flight = flights.get(i);
			RemoteViews row;
			int flightCodeId;
			// The three layout choices match the count reported by getViewTypeCount; a flight that
			// is neither an arrival nor a departure gets the cargo layout and city field.
			if (flight instanceof ArrivalFlight) {
				flightCodeId = R.id.oriField;
				row = new RemoteViews(context.getPackageName(), R.layout.arrivallist);
			} else if (flight instanceof DepartureFlight) {
				flightCodeId = R.id.destField;
				row = new RemoteViews(context.getPackageName(), R.layout.departurelist);
			} else {
				flightCodeId = R.id.cityField;
				row = new RemoteViews(context.getPackageName(), R.layout.cargolist);
			}

			row.setTextViewText(R.id.timeField, timeFormat.format(flight.getScheduledTime()));
			row.setViewVisibility(R.id.dateField, View.VISIBLE);
			// Time and date both come from the scheduled time, so 23:30 on 4 May shows as "23:30"
			// and "04/05".
			row.setTextViewText(R.id.dateField, dateFormat.format(flight.getScheduledTime()));

			row.setTextViewText(R.id.flightField, (flight.getFlightNo().replace(",", "\n")));
			row.setTextViewText(flightCodeId, (flight.getCity().replace(",", "\n")));
			// With a route code, the city is shown unchanged and each ";" or "," in the route
			// starts a new line, so route "A;B,C" puts A, B and C on separate lines. Without a
			// route code, commas in the city become line breaks.
			if (flight.getRouteCode() != null && !flight.getRouteCode().equals("")) {
				row.setTextViewText(flightCodeId, flight.getCity() + 
					"\n" + flight.getRouteCode().replace(";","\n").replace(",","\n"));
			} else {
				row.setTextViewText(flightCodeId, flight.getCity().replace(",","\n"));
			}

			// getTerminal must not be null. Terminals 1 to 4 each get their own colour and any
			// other non-empty value gets grey; the text is "T" plus the value, so "2" shows "T2".
			if (!flight.getTerminal().equals("")) {
				if (flight.getTerminal().equals("1")) {
					row.setTextColor(R.id.termField, 0xff42a5f5);
				} else if (flight.getTerminal().equals("2")) {
					row.setTextColor(R.id.termField, 0xffef5350);
				} else if (flight.getTerminal().equals("3")) {
					row.setTextColor(R.id.termField, 0xff26a69a);
				} else if (flight.getTerminal().equals("4")) {
					row.setTextColor(R.id.termField, 0xffab47bc);
				} else {
					row.setTextColor(R.id.termField, 0xffd8d8d8);
				}
				row.setTextViewText(R.id.termField, "T" + flight.getTerminal());
			} else
				row.setTextViewText(R.id.termField, "");

			// Arrivals fill the belt field and departures fill the aisle and gate fields; the
			// cargo layout gets neither.
			if (flight instanceof ArrivalFlight) {
				row.setTextViewText(R.id.beltField, ((ArrivalFlight) flight).getBelt());
			} else if (flight instanceof DepartureFlight) {
				row.setTextViewText(R.id.aisleField, ((DepartureFlight) flight).getAisle());
				row.setTextViewText(R.id.gateField, ((DepartureFlight) flight).getGate());
			}

			// Only an exactly empty status hides the field; a null status still shows it.
			if ("".equals(flight.getStatus())) {
				row.setViewVisibility(R.id.statusField, View.GONE);
			} else {
				row.setViewVisibility(R.id.statusField, View.VISIBLE);
				if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
					// Empty was ruled out above, so the else branch is reached only for a null
					// status, which then shows the estat string with the estimated time.
					if (flight.getStatus() != null && !flight.getStatus().equals("")) {
						row.setTextViewText(R.id.statusField, 
							flight.getStatus() + " " + flight.getEstimatedTime());
					} else {
						row.setTextViewText(R.id.statusField, 
							context.getString(R.string.estat) + " " + flight.getEstimatedTime());
					}
				} else {
					row.setTextViewText(R.id.statusField, flight.getStatus());
				}

				// Colouring depends on getType being "arr" or "dep"; any other value keeps
				// the layout's own colour. getEnglishStatus must not be null here.
				if ("arr".equals(flight.getType())) {
					// A landed arrival takes arrived_color, which switches to arrived_delay_color
					// when the estimate is later than schedule plus tolerance. For example,
					// scheduled 10:00 and estimated 10:20 with the default 15 minutes gives 10:20,
					// which is past 10:15. An estimate that fails to parse keeps arrived_color.
					if (flight.getEnglishStatus().startsWith("Landed")) {
						row.setTextColor(R.id.statusField, prefs.getInt("arrived_color", 0xff66ff00));
						if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
							try {
								if (FlightUtils.parseEstimatedTime(flight).getTime() > (flight.getScheduledTime().getTime() + getDelayToleranceMillis())) {
									row.setTextColor(R.id.statusField, prefs.getInt("arrived_delay_color", 0xffffe100));
								}
							} catch (ParseException e) {
							}
						}
					} else if (!flight.getEnglishStatus().equals("") && !flight.getEnglishStatus().startsWith("Confirm")
							&& !flight.getEnglishStatus().startsWith("Retime")) {
						// Delayed or cancelled statuses take delay_color, and every other
						// remaining status takes normal_color, with no time comparison.
						if (flight.getEnglishStatus().startsWith("Delay") || flight.getEnglishStatus().startsWith("Cancel")) {
							row.setTextColor(R.id.statusField, prefs.getInt("delay_color", 0xffff0000));
						} else {
							row.setTextColor(R.id.statusField, prefs.getInt("normal_color", 0xffffffff));
						}
					} else {
						// Confirm, Retime and empty statuses are coloured by the time comparison
						// alone; with no estimate, or one that fails to parse, the layout's colour
						// stays.
						if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
							try {
								if (FlightUtils.parseEstimatedTime(flight).getTime() > (flight.getScheduledTime().getTime() + getDelayToleranceMillis())) {
									row.setTextColor(R.id.statusField, prefs.getInt("delay_color", 0xffff0000));
								} else {
									row.setTextColor(R.id.statusField, prefs.getInt("normal_color", 0xffffffff));
								}

							} catch (ParseException e) {
							}
						}
					}
				} else if ("dep".equals(flight.getType())) {
					// Departures follow the arrival scheme, with Depart in place of Landed.
					if (flight.getEnglishStatus().startsWith("Depart")) {
						row.setTextColor(R.id.statusField, prefs.getInt("arrived_color", 0xff66ff00));
						if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
							try {
								if (FlightUtils.parseEstimatedTime(flight).getTime() > (flight.getScheduledTime().getTime() + getDelayToleranceMillis())) {
									row.setTextColor(R.id.statusField, prefs.getInt("arrived_delay_color", 0xffffe100));
								}
							} catch (ParseException e) {
							}
						}

					} else if (flight.getEnglishStatus().startsWith("Last") || flight.getEnglishStatus().startsWith("Gate Closing")) {
						// Last and Gate Closing take warning_color, as does Gate Closed below,
						// while Boarding takes normal_color.
						row.setTextColor(R.id.statusField, prefs.getInt("warning_color", 0xffff7c00));
					} else if (flight.getEnglishStatus().startsWith("Boarding")) {
						row.setTextColor(R.id.statusField, prefs.getInt("normal_color", 0xffffffff));
					} else if (flight.getEnglishStatus().startsWith("Gate Closed")) {
						row.setTextColor(R.id.statusField, prefs.getInt("warning_color", 0xffff7c00));
					} else if (!flight.getEnglishStatus().equals("") && !flight.getEnglishStatus().startsWith("Retime")) {
						if (flight.getEnglishStatus().startsWith("Delay") || flight.getEnglishStatus().startsWith("Cancel")) {
							row.setTextColor(R.id.statusField, prefs.getInt("delay_color", 0xffff0000));
						} else {
							row.setTextColor(R.id.statusField, prefs.getInt("normal_color", 0xffffffff));
						}
					} else {
						if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
							try {
								if (FlightUtils.parseEstimatedTime(flight).getTime() > (flight.getScheduledTime().getTime() + getDelayToleranceMillis())) {
									row.setTextColor(R.id.statusField, prefs.getInt("delay_color", 0xffff0000));
								} else {
									row.setTextColor(R.id.statusField, prefs.getInt("normal_color", 0xffffffff));
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Tapping a row merges this fill-in intent into the launch template set on the list,
			// adding the open_app action.
			Intent fillInIntent = new Intent(context, this.getClass());
			fillInIntent.setAction("open_app");
			row.setOnClickFillInIntent(R.id.row, fillInIntent);

			return row;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the host show its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public long getItemId(int position) {
			// Ids come from each flight's hashCode and are declared stable below, so two flights
			// with equal hash codes share an id.
			return flights.get(position).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		private int getDelayToleranceMillis() {
			// Converts minutes to milliseconds: the default 15 gives 15 × 60 × 1000 = 900000.
			// Values above 35791 minutes overflow int.
			return prefs.getInt("delay_tolerance", 15) * 60 * 1000;
		}
	}

}

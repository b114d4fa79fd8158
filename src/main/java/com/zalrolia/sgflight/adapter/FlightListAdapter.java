/*
 * Builds list rows for arrival, departure and cargo flights, and lets one row at a time expand
 * into a detail view. getView picks a binder by the item's runtime class. Each binder reuses a
 * recycled row only when it is a collapsed row of the same layout, and fills the time, flight,
 * route, terminal and status fields, coloring the status from shared preferences and a delay
 * tolerance. For the expanded position it also adds action buttons, aircraft text and airline
 * logos. toggleExpanded stores the single expanded position and refreshes the list, and the
 * notifyDataSetChanged override rebuilds the per-row hour titles used by the section index each
 * time. The nested listeners and static dialog helpers open history, watch, check-in and
 * flight-detail screens, and ItemFilter narrows the rows by prefix matching on each item's text.
 */
package com.zalrolia.sgflight.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zalrolia.sgflight.HistoryActivity;
import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlightApp;
import com.zalrolia.sgflight.model.ArrivalFlight;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.util.FlightUtils;
import com.zalrolia.sgflight.util.GlideUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows are inflated by hand from layouts, so the resource id passed to the parent constructor is
 * 0. The filter reads and replaces the inherited objects, originalValues and lock members.
 */
public class FlightListAdapter extends FilterableArrayAdapter<FlightInfo> implements Filterable, SectionIndexer {

	/**
	 * Holds one "HH" string per row, in list order. It is rebuilt from objects by every
	 * notifyDataSetChanged, and getSections hands it out as is.
	 */
	protected String[] sectionTitles;
	/**
	 * Created lazily by getFilter and then kept, so every call gets the same ItemFilter instance.
	 */
	protected Filter filter2;
	/**
	 * Position of the one expanded row, or -1 when none is expanded. Every binder compares its pos
	 * with this value to choose the detail layout, so changing it without a refresh leaves rows
	 * showing the old state.
	 */
	protected int expandedPosition = -1;

	protected final AppCompatActivity activity;
	protected final SharedPreferences prefs;
	/**
	 * Both formats are pinned to GMT+08:00, so a schedule at 02:30 UTC shows as 10:30 whatever the
	 * device's own zone is.
	 */
	protected final SimpleDateFormat timeFormat;
	protected final SimpleDateFormat dateFormat;
	/**
	 * Fixed for the adapter's life. It decides whether the date column shows, which buttons the
	 * expanded row offers, and whether the registration becomes a link.
	 */
	protected final ListMode listMode;

	/**
	 * Taken from the context's system service once and used for every row, detail and logo
	 * inflation.
	 */
	protected LayoutInflater inflater4;

	/**
	 * The section titles are built right away from flightList, so getSections has data before the
	 * first refresh.
	 */
	public FlightListAdapter(AppCompatActivity activity, List<FlightInfo> flightList, ListMode listMode) {
		super(activity, 0, flightList);

		this.activity = activity;
		this.listMode = listMode;

		// Colors, tolerance and the extra-info switch are read from this private preferences file
		// on every bind, so a changed setting shows on the next refresh without rebuilding the
		// adapter.
		this.prefs = activity.getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE);
		this.timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		this.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		this.dateFormat = new SimpleDateFormat("dd/MM", Locale.ENGLISH);
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

		this.inflater4 = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		buildSectionTitles(flightList);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Dispatches on the runtime class: ArrivalFlight and DepartureFlight get their own
		// binders, and any other FlightInfo, such as a cargo entry, falls through to getCargoView.
		final FlightInfo item = getItem(pos);
		if (item instanceof ArrivalFlight) {
			return getArrivalView(item, pos, convertView, parent);
		}
		if (item instanceof DepartureFlight) {
			return getDepartureView(item, pos, convertView, parent);
		}
		return getCargoView(item, pos, convertView, parent);
	}

	/**
	 * Binds a ArrivalFlight row. Expanded rows are always freshly inflated, so views hidden or
	 * filled by an earlier binding never carry over into them.
	 */
	public View getArrivalView(final FlightInfo item, int pos, View convertView, ViewGroup parent) {
		final ArrivalFlight flight = (ArrivalFlight) item;
		LinearLayout rowLL;
		// The expanded row is inflated fresh and tagged Boolean true. That tag is what tells the
		// recycling check below to throw this view away rather than rebind it as a collapsed row.
		if (pos == expandedPosition) {
			rowLL = new LinearLayout(getContext());
			this.inflater4.inflate(R.layout.arrivallistdetails, rowLL, true);
			rowLL.setTag(Boolean.valueOf(true));
			// Children of the detail row fade from alpha 0 to 1 over 200 ms, each starting 0.25 of
			// that duration, 50 ms, after the previous one.
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
	        set.addAnimation(animation);
	        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
	        rowLL.setLayoutAnimation(controller);
	        rowLL.setLongClickable(true);
		} else if (convertView == null || convertView.findViewById(R.id.oriField) == null
				|| (convertView != null && convertView.getTag() != null && ((Boolean) convertView.getTag()).booleanValue())) {
			// A fresh collapsed row is inflated when there is no recycled view, when the recycled
			// view lacks oriField, or when it carries the expanded tag. Only an untagged view
			// holding oriField reaches the reuse branch.
			rowLL = new LinearLayout(getContext());
			this.inflater4.inflate(R.layout.arrivallist, rowLL, true);
		} else {
			// A reused row keeps the visibility, colors and animation left by its earlier binding.
			// This is why the status animation is cleared and its visibility set again on every
			// bind below.
			rowLL = (LinearLayout) convertView;
		}

		final TextView timeField = (TextView) rowLL.findViewById(R.id.timeField);
		final TextView dateField = (TextView) rowLL.findViewById(R.id.dateField);
		final TextView flightField = (TextView) rowLL.findViewById(R.id.flightField);
		final TextView oriField = (TextView) rowLL.findViewById(R.id.oriField);
		final TextView beltField = (TextView) rowLL.findViewById(R.id.beltField);
		final TextView termField = (TextView) rowLL.findViewById(R.id.termField);
		final TextView statusField = (TextView) rowLL.findViewById(R.id.statusField);
		final TextView additionalField = (TextView) rowLL.findViewById(R.id.additionalField);

		timeField.setText(this.timeFormat.format(flight.getScheduledTime()));
		// Only NORMAL mode leaves the date column as laid out. Every other mode fills it with the
		// dd/MM date in GMT+08:00 and makes it visible.
		if (this.listMode != ListMode.NORMAL) {
			dateField.setText(this.dateFormat.format(flight.getScheduledTime()));
			dateField.setVisibility(View.VISIBLE);
		}
		if (flight.getCodeshares() != null && !flight.getCodeshares().equals("")) {
			// Each comma in the codeshares becomes a new line, so "AB12,CD34" shows as two lines under
			// the flight number.
			flightField.setText(flight.getFlightNo() + "\n" + flight.getCodeshares().replace(",", "\n"));
		} else {
			flightField.setText(flight.getFlightNo());
		}
		// Route codes separated by ';' or ',' each get their own line under the city, so
		// "AAA;BBB,CCC" shows the city and then three lines.
		if (flight.getRouteCode() != null && !flight.getRouteCode().equals("")) {
			oriField.setText(flight.getCity() + "\n" + flight.getRouteCode().replace(";", "\n").replace(",", "\n"));
		} else {
			oriField.setText(flight.getCity());
		}

		// The collapsed row shows the bare belt value; the expanded branch later adds the label or
		// hides the view.
		beltField.setText(flight.getBelt());

		// Clears any animation left on a reused status view by an earlier binding.
		statusField.clearAnimation();
		// Terminals "1" to "4" each get a fixed opaque ARGB color, and any other non-empty value
		// gets 0xFFD8D8D8. The text is "T" plus the value, so "3" shows as T3. equals is called on
		// getTerminal directly, so it must not be null.
		if (!flight.getTerminal().equals("")) {
			if (flight.getTerminal().equals("1")) {
				termField.setTextColor(0xFF42A5F5);
			} else if (flight.getTerminal().equals("2")) {
				termField.setTextColor(0xFFEF5350);
			} else if (flight.getTerminal().equals("3")) {
				termField.setTextColor(0xFF26A69A);
			} else if (flight.getTerminal().equals("4")) {
				termField.setTextColor(0xFFAB47BC);
			} else {
				termField.setTextColor(0xFFD8D8D8);
			}
			termField.setText("T" + flight.getTerminal());
		} else {
			termField.setText("");
		}

		// An empty getStatus hides the status line. The text is still set below, so that
		// data is never shown for such a row.
		if ("".equals(flight.getStatus())) {
			statusField.setVisibility(View.GONE);
		} else {
			statusField.setVisibility(View.VISIBLE);
			// "Landed" gets the arrived color. It switches to the arrived-delay color only when
			// getEstimatedTime is non-empty and parses to a time later than scheduled plus
			// the tolerance. On ParseException the arrived color stays.
			if (flight.getEnglishStatus().startsWith("Landed")) {
				// Each color comes from preferences, with the hex ARGB literal used when the key
				// is unset.
				statusField.setTextColor(this.prefs.getInt("arrived_color", 0xFF66FF00));
				try {
					if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")
							&& FlightUtils.parseEstimatedTime(flight).getTime() > flight.getScheduledTime().getTime() + getDelayToleranceMillis()) {
						statusField.setTextColor(this.prefs.getInt("arrived_delay_color", 0xFFFFE100));
					}
				} catch (ParseException ex) {
				}
			} else {
				// Empty, "Confirm…" and "Retime…" states are colored by comparing the parsed time
				// with the schedule. When getEstimatedTime is empty, or parsing fails, the
				// normal color stays.
				if (flight.getEnglishStatus().equals("") || flight.getEnglishStatus().startsWith("Confirm") || flight.getEnglishStatus().startsWith("Retime")) {
					// normal_color is set before the estimate is checked, so a reused view is
					// reset even when the estimate is empty or fails to parse.
					statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
					if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
						try {
							if (FlightUtils.parseEstimatedTime(flight).getTime() > flight.getScheduledTime().getTime() + getDelayToleranceMillis()) {
								statusField.setTextColor(this.prefs.getInt("delay_color", 0xFFFF0000));
							} else {
								statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
							}
						} catch (ParseException ex) {
						}
					}
				} else {
					// Any other status starting with "Delay" or "Cancel" gets delay_color;
					// everything else gets normal_color.
					if (flight.getEnglishStatus().startsWith("Delay") || flight.getEnglishStatus().startsWith("Cancel")) {
						statusField.setTextColor(this.prefs.getInt("delay_color", 0xFFFF0000));
					} else {
						statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
					}
				}
			}
		}

		// With getEstimatedTime present, it is appended to getStatus. If the city is
		// empty, the R.string.estat label takes its place.
		if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
			// Both a null and an empty getStatus take the R.string.estat branch. The estimate is
			// shown as delivered, not in its parsed form.
			if (flight.getStatus() != null && !flight.getStatus().equals("")) {
				statusField.setText(flight.getStatus() + " " + flight.getEstimatedTime());
			} else {
				statusField.setText(this.activity.getString(R.string.estat) + " " + flight.getEstimatedTime());
			}
		} else {
			statusField.setText(flight.getStatus());
		}

		// extra info is only shown in the pro package
		if (this.prefs.getBoolean("extra_info", false) && pos != this.expandedPosition
				&& "com.zalrolia.sgflight".contains("pro")) {
			// The collapsed row shows only the aircraft type here, as "<aircraft label>: A320" for
			// an A320 entry, or an empty line when no type is known. The expanded row is left out
			// because the block below fills this field with the agent.
			additionalField.setText(!"".equals(flight.getAircraft()) ?
					this.activity.getString(R.string.aircraft) + ": " + flight.getAircraft() : "");
			additionalField.setVisibility(View.VISIBLE);
		} else {
			additionalField.setVisibility(View.GONE);
		}

		// Everything below runs only for the expanded row, whose detail layout holds the buttons,
		// aircraft field and logo container looked up here.
		if (pos == this.expandedPosition) {
			statusField.clearAnimation();
			additionalField.setVisibility(View.VISIBLE);
			// The expanded origin adds the city code in brackets, for example "Town (TWN)", before
			// the route lines.
			if (flight.getRouteCode() != null && !flight.getRouteCode().equals("")) {
				oriField.setText(flight.getCity() + " (" + flight.getCityCode() + ")\n" + flight.getRouteCode().replace(";", "\n").replace(",", "\n"));
			} else {
				oriField.setText(flight.getCity() + " (" + flight.getCityCode() + ")");
			}

			// Each expanded bind creates new listeners bound to this flight, so a button never
			// acts on an item shown earlier in the same view.
			ImageView addWatchField = (ImageView) rowLL.findViewById(R.id.addWatchField);
			addWatchField.setOnClickListener(new WatchClickListener(flight));
			ImageView historyField = (ImageView) rowLL.findViewById(R.id.historyField);
			historyField.setOnClickListener(new HistoryClickListener(flight));

			// Landed or cancelled arrivals can't be added to the watch list. In watch modes the
			// block below shows the button again as a delete button, so a watched flight can still
			// be removed; that is why the order of these steps matters.
			if (flight.getEnglishStatus().startsWith("Landed") || flight.getEnglishStatus().startsWith("Cancel")) {
				addWatchField.setVisibility(View.GONE);
			}
			if (this.listMode == ListMode.HISTORY) {
				historyField.setVisibility(View.GONE);
			}
			if (this.listMode == ListMode.WATCH || this.listMode == ListMode.TRAD_WATCH) {
				ImageView typeField = (ImageView) rowLL.findViewById(R.id.typeField);
				typeField.setVisibility(View.VISIBLE);
				addWatchField.setImageResource(R.drawable.ic_menu_cancel);
				// WatchClickListener checks for this "del" tag to remove the flight instead of
				// adding it.
				addWatchField.setTag("del");
				addWatchField.setVisibility(View.VISIBLE);
			}
			// The details button appears only when the schedule is strictly within one day
			// (86,400,000 ms) either side of now. A flight scheduled 30 hours ago, or 30 hours
			// ahead, gets no button.
			if (System.currentTimeMillis() - 86400000 < flight.getScheduledTime().getTime()
					&& flight.getScheduledTime().getTime() < System.currentTimeMillis() + 86400000) {
				ImageView detailsField = (ImageView) rowLL.findViewById(R.id.detailsField);
				detailsField.setVisibility(View.VISIBLE);
				detailsField.setOnClickListener(new DetailsClickListener(flight));
			}

			final TextView aircraftField = (TextView) rowLL.findViewById(R.id.aircraftField);
			// A blank belt hides the belt view rather than showing the label alone. Otherwise it
			// reads "<belt label> 5" for belt 5.
			if (!flight.getBelt().equals("")) {
				beltField.setText(this.activity.getString(R.string.belt) + " " + flight.getBelt());
			} else {
				beltField.setVisibility(View.GONE);
			}
			// With both aircraft and registration empty, the line is hidden. Otherwise the parts
			// are joined with two spaces, so A320 and XX-ABC give "<aircraft label>: A320  <reg
			// label>: XX-ABC", and a missing part is left out.
			if (flight.getAircraft().equals("") && flight.getRegistration().equals("")) {
				aircraftField.setVisibility(View.GONE);
			} else {
				String aircraftText = "";
				if (!flight.getAircraft().equals("")) {
					aircraftText = this.activity.getString(R.string.aircraft) + ": " + flight.getAircraft() + "  ";
				}
				if (!flight.getRegistration().equals("")) {
					aircraftText += this.activity.getString(R.string.reg) + ": " + flight.getRegistration();
				}
				SpannableString spString = new SpannableString(aircraftText);
				// Outside HISTORY mode the registration becomes a clickable span, running from the
				// first place its text occurs in the string to the end. LinkMovementMethod is what
				// makes the TextView pass taps on to the span.
				if (this.listMode != ListMode.HISTORY && !flight.getRegistration().equals("")) {
					spString.setSpan(new RegistrationSpan(flight), aircraftText.indexOf(flight.getRegistration()), aircraftText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aircraftField.setMovementMethod(LinkMovementMethod.getInstance());
				}
				aircraftField.setText(spString);
			}
			// The agent line is skipped when the value is empty or the literal text "null".
			// Otherwise it ends with a newline.
			additionalField.setText(!flight.getAgent().equals("") && !flight.getAgent().equals("null") ?
					this.activity.getString(R.string.agent) + ": " + flight.getAgent() + "\n" : "");

			LinearLayout airlineDetails = (LinearLayout) rowLL.findViewById(R.id.airlineDetails);
			// The logo list starts with the first two characters of the flight number and adds the
			// first two of each comma-separated codeshare, so "AB123" with codeshares "CD45,EF6"
			// gives AB, CD and EF. Each of these strings needs at least two characters, or
			// substring throws StringIndexOutOfBoundsException.
			List<String> airlines = new ArrayList<String>();
			airlines.add(flight.getFlightNo().substring(0, 2));
			if (flight.getCodeshares() != null && !flight.getCodeshares().equals("")) {
				String[] linkedAirlines = flight.getCodeshares().split(",");
				for (int i = 0; i<linkedAirlines.length; i++) {
					airlines.add(linkedAirlines[i].substring(0, 2));
				}
			}
			// One small inflated layout per airline is appended to airlineDetails, and Glide loads
			// the image for the upper-cased code into it with a cross-fade. The expanded row is
			// inflated fresh on each bind, so logos from an earlier bind never pile up.
			for (String airline : airlines) {
				LinearLayout innerLL = new LinearLayout(getContext());
				this.inflater4.inflate(R.layout.flightairlinedetails, innerLL, true);
				ImageView airlineImage = (ImageView) innerLL.findViewById(R.id.airlineImage);
				String airlineUrl = "https://apps.changiairportgroup.com/fids/images/airlines/" + airline.toUpperCase(Locale.ENGLISH) + ".gif";
				GlideUtils.getRequestManager(activity).load(airlineUrl).applyDefaults()
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(airlineImage);
				airlineDetails.addView(innerLL);
			}
		}

		return rowLL;
	}

	/**
	 * Binds an DepartureFlight row. It follows the same recycling and expansion rules as
	 * getArrivalView, keyed on destField.
	 */
	public View getDepartureView(final FlightInfo item, int pos, View convertView, ViewGroup parent) {
		final DepartureFlight flight = (DepartureFlight) item;
		LinearLayout rowLL;
		if (pos == this.expandedPosition) {
			rowLL = new LinearLayout(getContext());
			this.inflater4.inflate(R.layout.departurelistdetails, rowLL, true);
			rowLL.setTag(Boolean.valueOf(true));
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
	        set.addAnimation(animation);
	        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
	        rowLL.setLayoutAnimation(controller);
	        rowLL.setLongClickable(true);
		} else if (convertView == null || convertView.findViewById(R.id.destField) == null
				|| (convertView != null && convertView.getTag() != null && ((Boolean) convertView.getTag()).booleanValue())) {
			// destField marks a recycled view as a collapsed departure row. Any view without it,
			// or tagged as expanded, is replaced by a fresh inflation.
			rowLL = new LinearLayout(getContext());
			this.inflater4.inflate(R.layout.departurelist, rowLL, true);
		} else {
			rowLL = (LinearLayout) convertView;
		}

		final TextView timeField = (TextView) rowLL.findViewById(R.id.timeField);
		final TextView dateField = (TextView) rowLL.findViewById(R.id.dateField);
		final TextView flightField = (TextView) rowLL.findViewById(R.id.flightField);
		final TextView destField = (TextView) rowLL.findViewById(R.id.destField);
		final TextView termField = (TextView) rowLL.findViewById(R.id.termField);
		final TextView aisleField = (TextView) rowLL.findViewById(R.id.aisleField);
		final TextView gateField = (TextView) rowLL.findViewById(R.id.gateField);
		final TextView statusField = (TextView) rowLL.findViewById(R.id.statusField);
		final TextView additionalField = (TextView) rowLL.findViewById(R.id.additionalField);

		timeField.setText(this.timeFormat.format(flight.getScheduledTime()));
		if (this.listMode != ListMode.NORMAL) {
			dateField.setText(this.dateFormat.format(flight.getScheduledTime()));
			dateField.setVisibility(View.VISIBLE);
		}
		if (flight.getCodeshares() != null && !flight.getCodeshares().equals("")) {
			flightField.setText(flight.getFlightNo() + "\n" + flight.getCodeshares().replace(",", "\n"));
		} else {
			flightField.setText(flight.getFlightNo());
		}
		if (flight.getRouteCode() != null && !flight.getRouteCode().equals("")) {
			destField.setText(flight.getCity() + "\n" + flight.getRouteCode().replace(";", "\n").replace(",", "\n"));
		} else {
			destField.setText(flight.getCity());
		}
		if (!flight.getTerminal().equals("")) {
			if (flight.getTerminal().equals("1")) {
				termField.setTextColor(0xFF42A5F5);
			} else if (flight.getTerminal().equals("2")) {
				termField.setTextColor(0xFFEF5350);
			} else if (flight.getTerminal().equals("3")) {
				termField.setTextColor(0xFF26A69A);
			} else if (flight.getTerminal().equals("4")) {
				termField.setTextColor(0xFFAB47BC);
			} else {
				termField.setTextColor(0xFFD8D8D8);
			}
			termField.setText("T" + flight.getTerminal());
		} else {
			termField.setText("");
		}

		// Gate and aisle show bare in the collapsed row. The expanded branch prefixes labels only
		// when they are non-empty.
		gateField.setText(flight.getGate());
		aisleField.setText(flight.getAisle());

		statusField.clearAnimation();
		if ("".equals(flight.getStatus())) {
			statusField.setVisibility(View.GONE);
		} else {
			statusField.setVisibility(View.VISIBLE);
			// "Depart…" is handled like an arrival's "Landed": arrived_color, switching to
			// arrived_delay_color when the parsed estimate is later than schedule plus tolerance.
			if (flight.getEnglishStatus().startsWith("Depart")) {
				statusField.setTextColor(this.prefs.getInt("arrived_color", 0xFF66FF00));
				try {
					if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")
							&& FlightUtils.parseEstimatedTime(flight).getTime() > flight.getScheduledTime().getTime() + getDelayToleranceMillis()) {
						statusField.setTextColor(this.prefs.getInt("arrived_delay_color", 0xFFFFE100));
					}
				} catch (ParseException ex) {
				}
			} else {
				// Final-call states blink: "Last…" and "Gate Closing…" in warning_color,
				// "Boarding…" in normal_color. "Gate Closed" gets warning_color without blinking.
				// The blinking is cleared at the top of the next bind and in the expanded branch.
				if (flight.getEnglishStatus().startsWith("Last") || flight.getEnglishStatus().startsWith("Gate Closing")) {
					statusField.setTextColor(this.prefs.getInt("warning_color", 0xFFFF7C00));
					statusField.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.blinking));
				} else if (flight.getEnglishStatus().startsWith("Boarding")) {
					statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
					statusField.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.blinking));
				} else if (flight.getEnglishStatus().startsWith("Gate Closed")) {
					statusField.setTextColor(this.prefs.getInt("warning_color", 0xFFFF7C00));
				} else if (flight.getEnglishStatus().equals("") || flight.getEnglishStatus().startsWith("Retime")) {
					if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
						try {
							if (FlightUtils.parseEstimatedTime(flight).getTime() > flight.getScheduledTime().getTime() + getDelayToleranceMillis()) {
								statusField.setTextColor(this.prefs.getInt("delay_color", 0xFFFF0000));
							} else {
								statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
							}
						} catch (ParseException ex) {
							ex.printStackTrace();
						}
					}
				} else {
					if (flight.getEnglishStatus().startsWith("Delay") || flight.getEnglishStatus().startsWith("Cancel")) {
						statusField.setTextColor(this.prefs.getInt("delay_color", 0xFFFF0000));
					} else {
						statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
					}
				}
			}
		}

		// extra info is only shown in the pro package
		if (this.prefs.getBoolean("extra_info", false) && pos != this.expandedPosition
				&& "com.zalrolia.sgflight".contains("pro")) {
			additionalField.setText(!"".equals(flight.getAircraft()) ?
					this.activity.getString(R.string.aircraft) + ": " + flight.getAircraft() : "");
			additionalField.setVisibility(View.VISIBLE);
		} else {
			additionalField.setVisibility(View.GONE);
		}

		if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
			if (flight.getStatus() != null && !flight.getStatus().equals("")) {
				statusField.setText(flight.getStatus() + " " + flight.getEstimatedTime());
			} else {
				statusField.setText(this.activity.getString(R.string.estat) + " " + flight.getEstimatedTime());
			}
		} else {
			statusField.setText(flight.getStatus());
		}

		if (pos == this.expandedPosition) {
			statusField.clearAnimation();
			additionalField.setVisibility(View.VISIBLE);
			if (flight.getRouteCode() != null && !flight.getRouteCode().equals("")) {
				destField.setText(flight.getCity() + " (" + flight.getCityCode() + ")\n" + flight.getRouteCode().replace(";", "\n").replace(",", "\n"));
			} else {
				destField.setText(flight.getCity() + " (" + flight.getCityCode() + ")");
			}
			// Labels are added only to non-empty aisle and gate values; an empty one keeps the
			// blank text set above.
			if (!flight.getAisle().equals("")) {
				aisleField.setText(this.activity.getString(R.string.aisle) + " " + flight.getAisle());
			}
			if (!flight.getGate().equals("")) {
				gateField.setText(this.activity.getString(R.string.gate) + " " + flight.getGate());
			}

			ImageView addWatchField = (ImageView) rowLL.findViewById(R.id.addWatchField);
			addWatchField.setOnClickListener(new WatchClickListener(flight));
			ImageView historyField = (ImageView) rowLL.findViewById(R.id.historyField);
			historyField.setOnClickListener(new HistoryClickListener(flight));
			// Departed or cancelled flights lose the add button, which the watch-mode block just
			// below restores as a delete button.
			if (flight.getEnglishStatus().startsWith("Depart") || flight.getEnglishStatus().startsWith("Cancel")) {
				addWatchField.setVisibility(View.GONE);
			}
			if (this.listMode == ListMode.HISTORY) {
				historyField.setVisibility(View.GONE);
			}

			if (this.listMode == ListMode.WATCH || this.listMode == ListMode.TRAD_WATCH) {
				ImageView typeField = (ImageView) rowLL.findViewById(R.id.typeField);
				typeField.setVisibility(View.VISIBLE);
				addWatchField.setImageResource(R.drawable.ic_menu_cancel);
				addWatchField.setTag("del");
				addWatchField.setVisibility(View.VISIBLE);
			}
			// Check-in is offered only in NORMAL and watch modes, when hasCheckin() is true, and
			// when the schedule is more than one hour (3,600,000 ms) ahead of now.
			if ((this.listMode == ListMode.NORMAL || this.listMode == ListMode.WATCH || this.listMode == ListMode.TRAD_WATCH)
					&& flight.hasCheckin() && flight.getScheduledTime().getTime() - 60 * 60 * 1000 > new Date().getTime()) {
				TextView checkinField = (TextView) rowLL.findViewById(R.id.checkinField);
				checkinField.setVisibility(View.VISIBLE);
				// CheckinClickListener takes a DepartureFlight, so check-in is wired up only in
				// this binder.
				checkinField.setOnClickListener(new CheckinClickListener(flight));
			}
			if (System.currentTimeMillis() - 86400000 < flight.getScheduledTime().getTime()
					&& flight.getScheduledTime().getTime() < System.currentTimeMillis() + 86400000) {
				ImageView detailsField = (ImageView) rowLL.findViewById(R.id.detailsField);
				detailsField.setVisibility(View.VISIBLE);
				detailsField.setOnClickListener(new DetailsClickListener(flight));
			}

			TextView aircraftField = (TextView) rowLL.findViewById(R.id.aircraftField);
			if (flight.getAircraft().equals("") && flight.getRegistration().equals("")) {
				aircraftField.setVisibility(View.GONE);
			} else {
				String aircraftText = "";
				if (!flight.getAircraft().equals("")) {
					aircraftText = this.activity.getString(R.string.aircraft) + ": " + flight.getAircraft() + "  ";
				}
				if (!flight.getRegistration().equals("")) {
					aircraftText += this.activity.getString(R.string.reg) + ": " + flight.getRegistration();
				}
				SpannableString spString = new SpannableString(aircraftText);
				if (this.listMode != ListMode.HISTORY && !flight.getRegistration().equals("")) {
					spString.setSpan(new RegistrationSpan(flight), aircraftText.indexOf(flight.getRegistration()), aircraftText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aircraftField.setMovementMethod(LinkMovementMethod.getInstance());
				}
				aircraftField.setText(spString);
			}
			// Unlike the arrival row, a missing agent hides additionalField altogether instead of
			// leaving it visible and empty.
			if (!flight.getAgent().equals("") && !flight.getAgent().equals("null")) {
				additionalField.setText(this.activity.getString(R.string.agent) + ": " + flight.getAgent());
			} else {
				additionalField.setVisibility(View.GONE);
			}

			LinearLayout airlineDetails = (LinearLayout) rowLL.findViewById(R.id.airlineDetails);
			List<String> airlines = new ArrayList<String>();
			airlines.add(flight.getFlightNo().substring(0, 2));
			if (flight.getCodeshares() != null && !flight.getCodeshares().equals("")) {
				String[] linkedAirlines = flight.getCodeshares().split(",");
				for (int i = 0; i<linkedAirlines.length; i++) {
					airlines.add(linkedAirlines[i].substring(0, 2));
				}
			}
			for (String airline : airlines) {
				LinearLayout innerLL = new LinearLayout(getContext());
				this.inflater4.inflate(R.layout.flightairlinedetails, innerLL, true);
				ImageView airlineImage = (ImageView) innerLL.findViewById(R.id.airlineImage);
				String airlineUrl = "https://apps.changiairportgroup.com/fids/images/airlines/" + airline.toUpperCase(Locale.ENGLISH) + ".gif";
				GlideUtils.getRequestManager(this.activity).load(airlineUrl).applyDefaults()
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(airlineImage);
				airlineDetails.addView(innerLL);
			}
		}

		return rowLL;
	}

	/**
	 * Binds a cargo row. Arrival or departure status rules are chosen by getType, and it is
	 * keyed on cityField for recycling.
	 */
	public View getCargoView(final FlightInfo item, int pos, View convertView, ViewGroup parent) {
		final FlightInfo flight = item;
		LinearLayout rowLL;
		if (pos == this.expandedPosition) {
			rowLL = new LinearLayout(getContext());
			this.inflater4.inflate(R.layout.cargolistdetails, rowLL, true);
			rowLL.setTag(Boolean.valueOf(true));
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
	        set.addAnimation(animation);
	        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
	        rowLL.setLayoutAnimation(controller);
	        rowLL.setLongClickable(true);
		} else if (convertView == null || convertView.findViewById(R.id.cityField) == null
				|| (convertView != null && convertView.getTag() != null && ((Boolean) convertView.getTag()).booleanValue())) {
			// cityField marks a recycled view as a collapsed cargo row; without it, or with the
			// expanded tag, the view is replaced.
			rowLL = new LinearLayout(getContext());
			this.inflater4.inflate(R.layout.cargolist, rowLL, true);
		} else {
			rowLL = (LinearLayout) convertView;
		}

		final TextView timeField = (TextView) rowLL.findViewById(R.id.timeField);
		final TextView dateField = (TextView) rowLL.findViewById(R.id.dateField);
		final TextView flightField = (TextView) rowLL.findViewById(R.id.flightField);
		final TextView cityField = (TextView) rowLL.findViewById(R.id.cityField);
		final TextView termField = (TextView) rowLL.findViewById(R.id.termField);
		final TextView statusField = (TextView) rowLL.findViewById(R.id.statusField);
		final TextView additionalField = (TextView) rowLL.findViewById(R.id.additionalField);

		// Cleared before any binding, so a reused cargo row stops any animation left from before.
		statusField.clearAnimation();

		timeField.setText(this.timeFormat.format(flight.getScheduledTime()));
		if (this.listMode != ListMode.NORMAL) {
			dateField.setText(this.dateFormat.format(flight.getScheduledTime()));
			dateField.setVisibility(View.VISIBLE);
		}
		if (flight.getCodeshares() != null && !flight.getCodeshares().equals("")) {
			flightField.setText(flight.getFlightNo() + "\n" + flight.getCodeshares().replace(",", "\n"));
		} else {
			flightField.setText(flight.getFlightNo());
		}
		if (flight.getRouteCode() != null && !flight.getRouteCode().equals("")) {
			cityField.setText(flight.getCity() + "\n" + flight.getRouteCode().replace(";", "\n").replace(",", "\n"));
		} else {
			cityField.setText(flight.getCity());
		}
		if (!flight.getTerminal().equals("")) {
			if (flight.getTerminal().equals("1")) {
				termField.setTextColor(0xFF42A5F5);
			} else if (flight.getTerminal().equals("2")) {
				termField.setTextColor(0xFFEF5350);
			} else if (flight.getTerminal().equals("3")) {
				termField.setTextColor(0xFF26A69A);
			} else if (flight.getTerminal().equals("4")) {
				termField.setTextColor(0xFFAB47BC);
			} else {
				termField.setTextColor(0xFFD8D8D8);
			}
			termField.setText("T" + flight.getTerminal());
		} else {
			termField.setText("");
		}

		// Cargo rows set the status text only inside the non-empty branch. A row with an empty
		// status has its view hidden and its text left as it was.
		if ("".equals(flight.getStatus())) {
			statusField.setVisibility(View.GONE);
		} else {
			statusField.setVisibility(View.VISIBLE);
			if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
				if (flight.getStatus() != null && !flight.getStatus().equals("")) {
					statusField.setText(flight.getStatus() + " " + flight.getEstimatedTime());
				} else {
					statusField.setText(this.activity.getString(R.string.estat) + " " + flight.getEstimatedTime());
				}
			} else {
				statusField.setText(flight.getStatus());
			}
			// getType chooses the rules: "arr" follows the arrival coloring, "dep" the departure
			// coloring without the blinking states, and any other type leaves the color untouched.
			if (flight.getType().equals("arr")) {
				if (flight.getEnglishStatus().startsWith("Landed")) {
					statusField.setTextColor(this.prefs.getInt("arrived_color", 0xFF66FF00));
					try {
						if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")
								&& FlightUtils.parseEstimatedTime(flight).getTime() > flight.getScheduledTime().getTime() + getDelayToleranceMillis()) {
							statusField.setTextColor(this.prefs.getInt("arrived_delay_color", 0xFFFFE100));
						}
					} catch (ParseException ex) {
					}
				} else {
					// Here normal_color is not set first, so without a usable estimate the color
					// is left as it was.
					if (flight.getEnglishStatus().equals("") || flight.getEnglishStatus().startsWith("Confirm") || flight.getEnglishStatus().startsWith("Retime")) {
						if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
							try {
								if (FlightUtils.parseEstimatedTime(flight).getTime() > flight.getScheduledTime().getTime() + getDelayToleranceMillis()) {
									statusField.setTextColor(this.prefs.getInt("delay_color", 0xFFFF0000));
								} else {
									statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
								}
							} catch (ParseException ex) {
							}
						}
					} else {
						if (flight.getEnglishStatus().startsWith("Delay") || flight.getEnglishStatus().startsWith("Cancel")) {
							statusField.setTextColor(this.prefs.getInt("delay_color", 0xFFFF0000));
						} else {
							statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
						}
					}
				}
			} else {
				if (flight.getType().equals("dep")) {
					if (flight.getEnglishStatus().startsWith("Depart")) {
						statusField.setTextColor(this.prefs.getInt("arrived_color", 0xFF66FF00));
						try {
							if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")
									&& FlightUtils.parseEstimatedTime(flight).getTime() > flight.getScheduledTime().getTime() + getDelayToleranceMillis()) {
								statusField.setTextColor(this.prefs.getInt("arrived_delay_color", 0xFFFFE100));
							}
						} catch (ParseException ex) {
						}
					} else {
						if (flight.getEnglishStatus().equals("") || flight.getEnglishStatus().startsWith("Retime")) {
							if (flight.getEstimatedTime() != null && !flight.getEstimatedTime().equals("")) {
								try {
									if (FlightUtils.parseEstimatedTime(flight).getTime() > flight.getScheduledTime().getTime() + getDelayToleranceMillis()) {
										statusField.setTextColor(this.prefs.getInt("delay_color", 0xFFFF0000));
									} else {
										statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
									}
								} catch (ParseException ex) {
								}
							}
						} else {
							if (flight.getEnglishStatus().startsWith("Delay") || flight.getEnglishStatus().startsWith("Cancel")) {
								statusField.setTextColor(this.prefs.getInt("delay_color", 0xFFFF0000));
							} else {
								statusField.setTextColor(this.prefs.getInt("normal_color", 0xFFFFFFFF));
							}
						}
					}
				}
			}
		}

		// extra info is only shown in the pro package
		if (this.prefs.getBoolean("extra_info", false) && pos != this.expandedPosition
				&& "com.zalrolia.sgflight".contains("pro")) {
			additionalField.setText(!"".equals(flight.getAircraft()) ?
					this.activity.getString(R.string.aircraft) + ": " + flight.getAircraft() : "");
			additionalField.setVisibility(View.VISIBLE);
		} else {
			additionalField.setVisibility(View.GONE);
		}

		if (pos == this.expandedPosition) {
			statusField.clearAnimation();
			// In watch modes the type icon tells "arr" entries apart from everything else, which
			// is drawn with the departure icon.
			if (this.listMode == ListMode.WATCH || this.listMode == ListMode.TRAD_WATCH) {
				ImageView typeField = (ImageView) rowLL.findViewById(R.id.typeField);
				typeField.setVisibility(View.VISIBLE);
				if (flight.getType().equals("arr")) {
					typeField.setImageResource(R.drawable.ic_arr);
				} else {
					typeField.setImageResource(R.drawable.ic_dep);
				}
			}
			additionalField.setVisibility(View.VISIBLE);
			if (flight.getRouteCode() != null && !flight.getRouteCode().equals("")) {
				cityField.setText(flight.getCity() + " (" + flight.getCityCode() + ")\n" + flight.getRouteCode().replace(";", "\n").replace(",", "\n"));
			} else {
				cityField.setText(flight.getCity() + " (" + flight.getCityCode() + ")");
			}

			ImageView addWatchField = (ImageView) rowLL.findViewById(R.id.addWatchField);
			addWatchField.setOnClickListener(new WatchClickListener(flight));
			ImageView historyField = (ImageView) rowLL.findViewById(R.id.historyField);
			historyField.setOnClickListener(new HistoryClickListener(flight));
			// Add is hidden for landed, departed or cancelled cargo. The watch-mode block below
			// shows it again as a delete button.
			if (flight.getEnglishStatus().startsWith("Landed") || flight.getEnglishStatus().startsWith("Depart") || flight.getEnglishStatus().startsWith("Cancel")) {
				addWatchField.setVisibility(View.GONE);
			}
			if (this.listMode == ListMode.HISTORY) {
				historyField.setVisibility(View.GONE);
			}
			if (this.listMode == ListMode.WATCH || this.listMode == ListMode.TRAD_WATCH) {
				addWatchField.setImageResource(R.drawable.ic_menu_cancel);
				addWatchField.setTag("del");
				addWatchField.setVisibility(View.VISIBLE);
			}
			if (System.currentTimeMillis() - 86400000 < flight.getScheduledTime().getTime()
					&& flight.getScheduledTime().getTime() < System.currentTimeMillis() + 86400000) {
				ImageView detailsField = (ImageView) rowLL.findViewById(R.id.detailsField);
				detailsField.setVisibility(View.VISIBLE);
				detailsField.setOnClickListener(new DetailsClickListener(flight));
			}

			// Cargo detail puts aircraft and registration into additionalField as plain text, so
			// there is no registration link here. An entry with neither gives an empty but visible
			// line.
			String additionalText = "";
			if (!flight.getAircraft().equals("")) {
				additionalText += this.activity.getString(R.string.aircraft) + ": " + flight.getAircraft() + "  ";
			}
			if (!flight.getRegistration().equals("")) {
				additionalText += this.activity.getString(R.string.reg) + ": " + flight.getRegistration();
			}
			additionalField.setText(additionalText);

			LinearLayout airlineDetails = (LinearLayout) rowLL.findViewById(R.id.airlineDetails);
			List<String> airlines = new ArrayList<String>();
			airlines.add(flight.getFlightNo().substring(0, 2));
			if (flight.getCodeshares() != null && !flight.getCodeshares().equals("")) {
				String[] linkedAirlines = flight.getCodeshares().split(",");
				for (int i = 0; i<linkedAirlines.length; i++) {
					airlines.add(linkedAirlines[i].substring(0, 2));
				}
			}
			for (String airline : airlines) {
				LinearLayout innerLL = new LinearLayout(getContext());
				this.inflater4.inflate(R.layout.flightairlinedetails, innerLL, true);
				ImageView airlineImage = (ImageView) innerLL.findViewById(R.id.airlineImage);
				// Cargo logos come from a different image folder on the same host than passenger
				// logos, with the code upper-cased the same way.
				String airlineUrl = "https://apps.changiairportgroup.com/fids/images/ftr/" + airline.toUpperCase(Locale.ENGLISH) + ".gif";
				GlideUtils.getRequestManager(this.activity).load(airlineUrl).applyDefaults()
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(airlineImage);
				airlineDetails.addView(innerLL);
			}
		}

		return rowLL;
	}

	/**
	 * Toggling the expanded position collapses it to -1; any other position becomes the only
	 * expanded one, so expanding a second row collapses the first. Example: with 3 expanded,
	 * toggling 5 sets 5, and toggling 5 again sets -1. The refresh makes the list rebind, which
	 * swaps the layouts and rebuilds the section titles.
	 */
	public void toggleExpanded(int itemPosition) {
		if (itemPosition == this.expandedPosition) {
			this.expandedPosition = -1;
		} else {
			this.expandedPosition = itemPosition;
		}

		notifyDataSetChanged();
	}

	/**
	 * Keeps the departure it was created for and opens the confirm dialog for it on click.
	 */
	protected class CheckinClickListener implements View.OnClickListener {
		private final DepartureFlight item;

		public CheckinClickListener(DepartureFlight item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			showCheckinDialog(item);
		}
	}

	/**
	 * Passes this adapter's activity as the context, which satisfies the Activity cast inside
	 * showFlightDetails.
	 */
	protected class DetailsClickListener implements View.OnClickListener {
		private final FlightInfo item;

		public DetailsClickListener(FlightInfo item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			showFlightDetails(activity, item);
		}
	}

	protected class HistoryClickListener implements View.OnClickListener {
		private final FlightInfo item;

		public HistoryClickListener(FlightInfo item) {
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			// Opens HistoryActivity keyed by flight number. RegistrationSpan builds the same
			// intent keyed by "reg" instead.
			Intent historyIntent = new Intent(FlightListAdapter.this.activity, HistoryActivity.class);
			historyIntent.putExtra("flight", item.getFlightNo());
			historyIntent.putExtra("date", item.getDate());
			// Cargo items get a "c" prefix on the type, so "arr" becomes "carr". The getDate
			// value is sent as the "date" extra.
			if (item instanceof ArrivalFlight || item instanceof DepartureFlight) {
				historyIntent.putExtra("type", item.getType());
			} else {
				historyIntent.putExtra("type", "c" + item.getType());
			}
			FlightListAdapter.this.activity.startActivity(historyIntent);
		}
	}

	protected class WatchClickListener implements View.OnClickListener {
		private final FlightInfo item;

		public WatchClickListener(FlightInfo item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			// The "del" tag is set only on expanded rows in watch modes; with no tag, the flight
			// is added. A tag that is set must be a String, given the cast.
			if (v.getTag() != null && ((String) v.getTag()).equals("del")) {
				FlightUtils.removeFromWatch(FlightListAdapter.this.activity, item);
			} else {
				FlightUtils.addToWatch(FlightListAdapter.this.activity, item);
			}
		}
	}

	/**
	 * Tapping the registration opens history for that aircraft registration, with the same date
	 * and type extras as HistoryClickListener, including the "c" prefix for cargo items.
	 */
	protected class RegistrationSpan extends ClickableSpan {
		private final FlightInfo item;

		public RegistrationSpan(FlightInfo item) {
			this.item = item;
		}

		@Override
		public void onClick(View widget) {
			Intent historyIntent = new Intent(FlightListAdapter.this.activity, HistoryActivity.class);
			historyIntent.putExtra("reg", item.getRegistration());
			historyIntent.putExtra("date", item.getDate());
			if (item instanceof ArrivalFlight || item instanceof DepartureFlight) {
				historyIntent.putExtra("type", item.getType());
			} else{
				historyIntent.putExtra("type", "c" + item.getType());
			}
			FlightListAdapter.this.activity.startActivity(historyIntent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// The parent applies the link styling; only the underline is turned off afterwards.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	/**
	 * context must be an Activity whose application is SGFlightApp, or the casts throw
	 * ClassCastException. An analytics event is sent on every call, before any dialog opens.
	 */
	public static void showFlightDetails(final Context context, final FlightInfo flight) {
		((SGFlightApp) ((Activity) context).getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("UI_ACTION")
				.setAction("DETAILS")
				.setLabel("SHOW_DETAILS")
				.build());

		// For "arr" flights the user picks between the day before and the scheduled day
		// (GMT+08:00, yyyy-M-d). Other flights use getDate as the date directly.
		if (flight.getType().equals("arr")) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
			cal.setTime(flight.getScheduledTime());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			final List<String> dates = new ArrayList<String>();
			// The calendar steps back one day and then forward again, giving two yyyy-M-d strings
			// without zero padding: the day before the scheduled day and the scheduled day itself,
			// in GMT+08:00. A schedule on the 1st of a month makes the first entry the last day of
			// the previous month.
			cal.add(Calendar.DATE, -1);
			dates.add(format.format(cal.getTime()));
			cal.add(Calendar.DATE, 1);
			dates.add(format.format(cal.getTime()));
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.select_dep_date));
			// Item 1, the scheduled day, is preselected. Picking either entry opens the stats view
			// for that date and closes the chooser; closing the chooser without a pick opens
			// nothing.
			builder.setSingleChoiceItems(dates.toArray(new CharSequence[0]), 1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String date = dates.get(which).toString();
					showFlightStats(context, flight, date);
					dialog.dismiss();
				}
			});
			builder.show();
			return;
		}
		// Non-arrival flights skip the chooser and pass getDate as is, whose dashes
		// showFlightStats turns into path slashes.
		showFlightStats(context, flight, flight.getDate());
	}

	public static void showFlightStats(Context context, FlightInfo flight, String date) {
		View webView = View.inflate(context, R.layout.flightstat, null);
		final MoPubView adView = (MoPubView) webView.findViewById(R.id.adview);
		final View sponsoredAd = webView.findViewById(R.id.sponsored_ad);
		// When this branch runs, the sponsored label appears only once a banner loads. An ad is
		// requested only while the app's started flag is set; otherwise the ad view stays empty.
		if (!"com.zalrolia.sgflight".contains("pro")) {
			adView.setBannerAdListener(new MoPubView.BannerAdListener() {

				@Override
				public void onBannerLoaded(MoPubView banner) {
					sponsoredAd.setVisibility(View.VISIBLE);
				}

				@Override
				public void onBannerClicked(MoPubView banner) {
				}

				@Override
				public void onBannerCollapsed(MoPubView banner) {
				}

				@Override
				public void onBannerExpanded(MoPubView banner) {
				}

				@Override
				public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				}

			});
			adView.setAdUnitId(context.getString(R.string.mopub_adunit_rect));
			if (((SGFlightApp) ((Activity) context).getApplication()).started.get()) {
				adView.loadAd();
			}
		}
		final ProgressBar progressBar = (ProgressBar) webView.findViewById(R.id.loading);
		// The page is made visible only in the delayed cleanup below, after the progress bar is
		// hidden.
		final WebView webViewNow = (WebView) webView.findViewById(R.id.web);
		webViewNow.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					// The scripts run 1000 ms after onPageFinished, on the looper of the thread
					// that created the Handler. Each loadUrl with a javascript: URL runs one
					// script in the loaded page, and any exception thrown while scheduling is
					// swallowed.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							// replace the page when the flight status is not available
							webViewNow.loadUrl("javascript:(function(){var source = document.body.innerHTML;"
									+ "var found = source.indexOf('Flight Status Not Available');"
									+ "if (found > 0) { document.body.innerHTML = 'Flight Details Not Available'; }"
									+ "})()");
							// remove images
							webViewNow.loadUrl("javascript:(function(){for (var i= document.images.length; i-->0;)    document.images[i].parentNode.removeChild(document.images[i]);})()");
							// remove buttons
							webViewNow.loadUrl("javascript:(function(){"
									+ "var buttons = document.getElementsByTagName('button');"
									+ "while(buttons.length > 0){    buttons[0].parentNode.removeChild(buttons[0]);}" + "})()");
							// remove footer
							webViewNow.loadUrl("javascript:(function(){ var footer = document.getElementsByTagName('footer'); footer[0].parentNode.removeChild(footer[0]); })()");
							// remove header
							webViewNow.loadUrl("javascript:(function(){ var header = document.getElementsByClassName('mobile'); header[0].parentNode.removeChild(header[0]); })()");
							// remove flight details buttons
							webViewNow.loadUrl("javascript:(function(){ var buttons = document.getElementsByClassName('flight-details-buttons');"
									+ "while(buttons.length > 0){    buttons[0].parentNode.removeChild(buttons[0]);}" + "})()");
							// remove ads
							webViewNow.loadUrl("javascript:(function(){ var buttons = document.getElementsByClassName('Ad');"
									+ "while(buttons.length > 0){    buttons[0].parentNode.removeChild(buttons[0]);}" + "})()");
							// Only after every script is queued is the spinner hidden and the page
							// shown.
							progressBar.setVisibility(View.GONE);
							webViewNow.setVisibility(View.VISIBLE);
						}

					}, 1000);
				} catch (Exception ex) {
				}
			}

		});
		// Consuming the long-press and turning off long-click and haptic feedback keeps text
		// selection and context menus from opening on the page.
		webViewNow.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webViewNow.setLongClickable(false);
		webViewNow.setHapticFeedbackEnabled(false);
		// JavaScript must be on for the javascript: cleanup URLs above to run.
		webViewNow.getSettings().setJavaScriptEnabled(true);
		// The flight number splits after its first two characters into airline and number, and the
		// date's dashes become slashes. So "AB123" with a yyyy-M-d date gives the path segments
		// AB, 123, then year, month and day. The flight number needs at least two characters.
		String flightUrl = "https://www.flightstats.com/v2/flight-details/" + flight.getFlightNo().substring(0, 2) + "/" + flight.getFlightNo().substring(2);
		webViewNow.loadUrl(flightUrl + "/" + date.replace("-", "/"));

		// The inflated flightstat view, with ad, spinner and page, becomes the dialog body. The OK
		// button has no listener and only closes the dialog.
		new AlertDialog.Builder(context).setView(webView).setTitle(context.getString(R.string.detail) + " - " + flight.getFlightNo())
				.setPositiveButton(R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Stops the page and frees the ad view however the dialog is closed.
						webViewNow.stopLoading();
						if (adView != null) {
							adView.destroy();
						}
					}
				}).show();
	}

	/**
	 * Sends a check-in analytics event, then asks for confirmation. setCancelable(false) means
	 * back presses and outside taps don't close the dialog; only OK or Cancel does. OK opens an
	 * ACTION_VIEW intent whose query carries the first two characters of the flight number.
	 */
	protected void showCheckinDialog(final FlightInfo flight) {
		((SGFlightApp) ((Activity) getContext()).getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("UI_ACTION")
				.setAction("CHECKIN")
				.setLabel("SHOW_CHECKIN")
				.build());

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setMessage(R.string.checkin_confirm).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				String checkinUrl = "http://flights.example/sg/checkin.php?airline=" + flight.getFlightNo().substring(0, 2);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkinUrl));
				FlightListAdapter.this.activity.startActivity(intent);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Replaces the shown rows with a new load. The rows are copied first, because addAll clears
	 * the shown list before adding and a loader may deliver that same list again.
	 */
	public void updateFlights(List<FlightInfo> flights) {
		addAll(new ArrayList<FlightInfo>(flights));
	}

	/**
	 * Produces one hour title per flight, not one per distinct hour, so flights at 09:05, 09:40
	 * and 10:10 give "09", "09", "10". Hours use GMT+08:00 like the time column, and an empty list
	 * gives an empty array.
	 */
	protected void buildSectionTitles(List<FlightInfo> currentFlights) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		ArrayList<String> tempTitles = new ArrayList<String>();
		final int numOfFlights = currentFlights.size();
		FlightInfo flight;
		for (int i = 0; i < numOfFlights; i++) {
			flight = currentFlights.get(i);
			tempTitles.add(sdf.format(flight.getScheduledTime()));
		}
		sectionTitles = new String[tempTitles.size()];
		tempTitles.toArray(sectionTitles);
	}

	@Override
	public int getPositionForSection(int section) {
		return section;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		// Returns the current array; each rebuild assigns a new array rather than changing the old
		// one.
		return sectionTitles;
	}

	@Override
	public Filter getFilter() {
		// Created on first use so that every caller works with the same filter.
		if (filter2 == null) {
			filter2 = new ItemFilter();
		}
		return filter2;
	}

	@Override
	public void notifyDataSetChanged() {
		// The super call comes first and the titles are rebuilt afterwards, so they follow objects
		// after both data changes and filter results, since publishResults also refreshes through
		// this method.
		super.notifyDataSetChanged();
		buildSectionTitles(objects);
	}

	private int getDelayToleranceMillis() {
		// Converts minutes from preferences to milliseconds: the default 15 gives 900,000 ms. The
		// product is an int, so a stored value above 35,791 minutes overflows.
		return this.prefs.getInt("delay_tolerance", 15) * 60 * 1000;
	}

	/**
	 * As with any android.widget.Filter, performFiltering runs on the filter's worker thread and
	 * publishResults on the UI thread. Shared lists are copied under lock before they are read.
	 */
	private class ItemFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			final FilterResults oReturn = new FilterResults();
			final ArrayList<FlightInfo> results = new ArrayList<FlightInfo>();
			// The first filtering pass copies the current rows into originalValues, and later
			// passes all filter that copy. Narrowing the text and then widening it again therefore
			// brings rows back.
			if (originalValues == null) {
				synchronized (lock) {
					originalValues = new ArrayList<FlightInfo>(objects);
				}
			}
			if (constraint != null) {
				// An empty constraint returns every original row.
				if (constraint.length() == 0) {
					synchronized (lock) {
						results.addAll(originalValues);
					}
				} else {
					// Matching ignores case and uses each item's toString. An item matches if the
					// whole text starts with the constraint, or if any piece split on commas or
					// spaces does; with the text "ab12 north,south", the constraint "sou" matches
					// the third piece. The break adds each item at most once.
					String filterString = constraint.toString().toLowerCase();
					ArrayList<FlightInfo> values;
					synchronized (lock) {
						values = new ArrayList<FlightInfo>(originalValues);
					}
					final int count = values.size();
					for (int i = 0; i < count; i++) {
						FlightInfo item = values.get(i);
						String valueText = item.toString().toLowerCase();

						// First match against the whole, non splitted value
						if (valueText.startsWith(filterString)) {
							results.add(item);
						} else {
							final String[] words = valueText.split(",| ");
							for (String word : words) {
								if (word.trim().startsWith(filterString)) {
									results.add(item);
									break;
								}
							}
						}
					}
				}
				oReturn.values = results;
				oReturn.count = results.size();
			} else {
				// A null constraint also returns all original rows, copied under the lock.
				synchronized (lock) {
					ArrayList<FlightInfo> values = new ArrayList<FlightInfo>(originalValues);
					results.addAll(values);
					oReturn.values = results;
					oReturn.count = results.size();
				}
			}
			return oReturn;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults oResults) {
			// objects now points at the filter's result list. A non-empty result refreshes rows
			// and titles, while an empty one marks the data invalid.
			objects = (List<FlightInfo>) oResults.values;
			if (oResults.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * NORMAL hides the date column and allows check-in. HISTORY hides the history button and the
	 * registration link. WATCH and TRAD_WATCH show the type icon, turn the watch button into
	 * delete, and also allow check-in.
	 */
	public enum ListMode {
		NORMAL, HISTORY, WATCH, TRAD_WATCH
	};
}

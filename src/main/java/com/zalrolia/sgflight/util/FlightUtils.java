package com.zalrolia.sgflight.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlightApp;
import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.model.ArrivalFlight;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.service.FlightMonitoringService;
import com.zalrolia.util.HybridCipher;
import com.zalrolia.util.widget.ListPreferenceMultiSelect;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for flights and the watch list. Times are formatted and parsed in the fixed
 * GMT+08:00 zone with Locale.ENGLISH, so device zone and locale do not change the output.
 */
public class FlightUtils {

    /**
     * Encrypt the content using HybridCipher with the public key from the app assets
     * @param con   Android context object
     * @param content   Plain text content to be encrypted
     * @return The encoded result of encryption or null if there is error
     */
	public static String encodeQuery(Context con, String content) {
        HybridCipher mHybridCipher = new HybridCipher();
        try {
            // The key is read from app assets on every call. Any failure, including null content,
            // is printed and returns null instead of throwing.
            InputStream is = con.getAssets().open("sgflight_publicKey.der");
            byte[] fileBytes = new byte[is.available()];
            is.read(fileBytes);
            is.close();
            mHybridCipher.loadPublicKey(fileBytes);

            byte[] encryptedMessage = mHybridCipher.encrypt(content.getBytes());
            // The encrypted bytes are turned into a String by Base64 on one line; Uri.Builder
            // URL-encodes "+", "/" and "=".
            return Base64.encodeToString(encryptedMessage, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * True when any running service has the FlightMonitoringService class name. Integer.MAX_VALUE
	 * requests the whole list so a match is not cut off.
	 */
	public static boolean isServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (FlightMonitoringService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

    /**
     * Generate FlightInfo summary in a formatted string
     * @param context   For localised strings
     * @param f         Target FlightInfo object to summarise
     * @return  A formatted String with FlightInfo and localised string
     */
    public static String flightSummary(Context context, FlightInfo f)   {
        // Scheduled times always print as day/month and 24-hour time in GMT+08:00, whatever the
        // device zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        String contentMessage = "";
        // All three branches build the same layout: a headline with type, airline and time, then
        // status, terminal and route, then optional lines. Only the labels and the last field
        // differ between ArrivalFlight, DepartureFlight and other FlightInfo.
        if (f instanceof ArrivalFlight)   {
            ArrivalFlight model = (ArrivalFlight) f;
            String flightName = model.getFlightNo();

            // Non-empty codeshares are appended in brackets, e.g. codeshares "XX123" gives "SQ1
            // (XX123)".
            if (model.getCodeshares() != null && !model.getCodeshares().equals(""))
                flightName += " (" + model.getCodeshares() + ")";

            contentMessage = context.getString(R.string.scheduled_at, context.getString(R.string.tab_arr), flightName, sdf.format(model.getScheduledTime())) + "\n";
            String viaSummary = model.getCity() + " (" + model.getCityCode() + ")";
            if (model.getRouteCode() != null && !model.getRouteCode().equals(""))  {
                // Route codes are stored separated by semicolons and shown separated by commas,
                // e.g. "A;B" becomes "A,B".
                String tempRoute = model.getRouteCode().replace(";", ",");
                viaSummary += " " + context.getString(R.string.via) + " " + tempRoute;
            }
            contentMessage += context.getString(R.string.toSG, viaSummary);
            String currentStatus = "";
            // Both city and registration set: they are joined. Registration alone: "Est at " plus
            // the registration. Otherwise the city alone is used; if it is null or empty the
            // status line is left out.
            if (model.getEstimatedTime() != null && !model.getEstimatedTime().equals("")) {
                if (model.getStatus() != null && !model.getStatus().equals(""))   {
                    currentStatus = model.getStatus() + " " + model.getEstimatedTime();
                } else {
                    currentStatus = "Est at " + model.getEstimatedTime();
                }
            } else {
                currentStatus = model.getStatus();
            }
            if (currentStatus != null && !currentStatus.equals("")) contentMessage += "\n" + context.getString(R.string.current_status, currentStatus);
            if (model.getTerminal() != null && !model.getTerminal().equals("")) contentMessage += "\n" + context.getString(R.string.term) + ": " + model.getTerminal();
            if (model.getBelt() != null && !model.getBelt().equals("")) contentMessage += "\n" + context.getString(R.string.belt) + ": " + model.getBelt();
        } else if (f instanceof DepartureFlight) {
            DepartureFlight model = (DepartureFlight) f;
            String flightName = model.getFlightNo();

            if (model.getCodeshares() != null && !model.getCodeshares().equals(""))
                flightName += " (" + model.getCodeshares() + ")";

            contentMessage = context.getString(R.string.scheduled_at, context.getString(R.string.tab_dep), flightName, sdf.format(model.getScheduledTime())) + "\n";
            String viaSummary = model.getCity() + " (" + model.getCityCode() + ")";
            if (model.getRouteCode() != null && !model.getRouteCode().equals(""))  {
                String tempRoute = model.getRouteCode().replace(";", ",");
                viaSummary += " " + context.getString(R.string.via) + " " + tempRoute;
            }
            contentMessage += context.getString(R.string.fromSG, viaSummary);
            String currentStatus = "";
            if (model.getEstimatedTime() != null && !model.getEstimatedTime().equals("")) {
                if (model.getStatus() != null && !model.getStatus().equals(""))   {
                    currentStatus = model.getStatus() + " " + model.getEstimatedTime();
                } else {
                    currentStatus = "Est at " + model.getEstimatedTime();
                }
            } else {
                currentStatus = model.getStatus();
            }
            if (currentStatus != null && !currentStatus.equals("")) contentMessage += "\n" + context.getString(R.string.current_status, currentStatus);
            if (model.getTerminal() != null && !model.getTerminal().equals("")) contentMessage += "\n" + context.getString(R.string.term) + ": " + model.getTerminal();
            if (model.getGate() != null && !model.getGate().equals("")) contentMessage += "\n" + context.getString(R.string.gate) + ": " + model.getGate();
        } else {
            String flightName = f.getFlightNo();

            if (f.getCodeshares() != null && !f.getCodeshares().equals(""))   {
                flightName += " (" + f.getCodeshares() + ")";
            }

            String viaSummary = f.getCity() + " (" + f.getCityCode() + ")";
            if (f.getRouteCode() != null && !f.getRouteCode().equals(""))  {
                String tempRoute = f.getRouteCode().replace(";", ",");
                viaSummary += " " + context.getString(R.string.via) + " " + tempRoute;
            }

            // Other flight types carry their direction in getType: exactly "arr" means
            // inbound, anything else outbound. A null value throws NullPointerException.
            if (f.getType().equals("arr"))   {
                contentMessage = context.getString(R.string.scheduled_at, context.getString(R.string.tab_cargo_arr), flightName, sdf.format(f.getScheduledTime())) + "\n";
                contentMessage += context.getString(R.string.toSG, viaSummary);
            } else {
                contentMessage = context.getString(R.string.scheduled_at, context.getString(R.string.tab_cargo_dep), flightName, sdf.format(f.getScheduledTime())) + "\n";
                contentMessage += context.getString(R.string.fromSG, viaSummary);
            }

            String currentStatus = "";
            if (f.getEstimatedTime() != null && !f.getEstimatedTime().equals("")) {
                if (f.getStatus() != null && !f.getStatus().equals("")) {
                    currentStatus = f.getStatus() + " " + f.getEstimatedTime();
                } else {
                    currentStatus = "Est at " + f.getEstimatedTime();
                }
            } else {
                currentStatus = f.getStatus();
            }


            if (currentStatus != null && !currentStatus.equals("")) contentMessage += "\n" + context.getString(R.string.current_status, currentStatus);
            if (f.getTerminal() != null && !f.getTerminal().equals("")) contentMessage += "\n" + context.getString(R.string.term) + ": " + f.getTerminal();
        }
        // Every summary ends with the provided-by line naming the app.
        contentMessage += "\n" + context.getString(R.string.provided_by, context.getString(R.string.app_name));
        return contentMessage;
    }

    /**
     * Returns true unless a filter excludes the flight. Filters apply only when the package string
     * contains "pro"; otherwise every flight matches.
     */
    public static boolean matchesFilter(SharedPreferences prefs, FlightInfo flight) {
        boolean matches = true;
        if ("com.zalrolia.sgflight".contains("pro")) {
            // filter is "all", "only" or "not"; any other value leaves matches true. Code-share
            // checking defaults to on.
            String filter = prefs.getString("flight_filter", "all");
            boolean filterCodeShare = prefs.getBoolean("filter_codeshare", true);
            if (flight instanceof ArrivalFlight || flight instanceof DepartureFlight) {
                String filterAirlines = "";
                String airlines_1 = prefs.getString("airline_filter", "");
                String airlines_2 = prefs.getString("airline_filter_manual", "");
                // The two lists are joined with a comma, so an empty list leaves a leading or
                // trailing comma.
                filterAirlines = airlines_1 + "," + airlines_2;
                // No filtering when filter is "all" or both lists are empty.
                if (!(filter.equals("all") || (airlines_1.isEmpty() && airlines_2.isEmpty()))) {
                    if (filter.equals("only")) {
                        // The first two characters of the airline name are taken as the carrier
                        // code. A name shorter than two characters throws
                        // StringIndexOutOfBoundsException.
                        boolean toFilter = ListPreferenceMultiSelect.contains(flight.getFlightNo().substring(0, 2), filterAirlines, null);
                        // With code-share checking, the first two characters of each
                        // comma-separated codeshares entry are checked too, and a match on any carrier
                        // counts. An entry shorter than two characters throws, e.g. codeshares starting
                        // with a comma.
                        if (filterCodeShare && flight.getCodeshares() != null && !flight.getCodeshares().isEmpty()) {
                            String[] airlines = flight.getCodeshares().split(",");
                            for (String airline : airlines) {
                                String carrierCode = airline.substring(0, 2);
                                toFilter = toFilter || ListPreferenceMultiSelect.contains(carrierCode, filterAirlines, null);
                            }
                        }
                        matches = toFilter;
                    } else if (filter.equals("not")) {
                        boolean hasAirline = ListPreferenceMultiSelect.contains(flight.getFlightNo().substring(0, 2), filterAirlines, null);
                        if (filterCodeShare && flight.getCodeshares() != null && !flight.getCodeshares().isEmpty()) {
                            String[] airlines = flight.getCodeshares().split(",");
                            for (String airline : airlines) {
                                String carrierCode = airline.substring(0, 2);
                                hasAirline = hasAirline || ListPreferenceMultiSelect.contains(carrierCode, filterAirlines, null);
                            }
                        }
                        // Excluded when the main carrier or any code-share carrier is in the list.
                        matches = !hasAirline;
                    }
                }
            } else {
                // Other flight types use the separate cargo list with the same only/not rules;
                // only an empty cargo list disables them.
                String filterCargoAirlines = prefs.getString("cargo_airline_filter", "");
                if (!(filter.equals("all") || filterCargoAirlines.isEmpty())) {
                    if (filter.equals("only")) {
                        boolean toFilter = ListPreferenceMultiSelect.contains(flight.getFlightNo().substring(0, 2), filterCargoAirlines, null);
                        if (filterCodeShare && flight.getCodeshares() != null && !flight.getCodeshares().isEmpty()) {
                            String[] airlines = flight.getCodeshares().split(",");
                            for (String airline : airlines) {
                                String carrierCode = airline.substring(0, 2);
                                toFilter = toFilter || ListPreferenceMultiSelect.contains(carrierCode, filterCargoAirlines, null);
                            }
                        }
                        matches = toFilter;
                    } else if (filter.equals("not")) {
                        boolean hasAirline = ListPreferenceMultiSelect.contains(flight.getFlightNo().substring(0, 2), filterCargoAirlines, null);
                        if (filterCodeShare && flight.getCodeshares() != null && !flight.getCodeshares().isEmpty()) {
                            String[] airlines = flight.getCodeshares().split(",");
                            for (String airline : airlines) {
                                String carrierCode = airline.substring(0, 2);
                                hasAirline = hasAirline || ListPreferenceMultiSelect.contains(carrierCode, filterCargoAirlines, null);
                            }
                        }
                        matches = !hasAirline;
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Add a new {@link FlightInfo} to the user's watch list. A SnackBar will be shown with message
     * if the flight is added successfully. An option to undo this action is available in the SnackBar.
     * If the watch list is full, the user is notified instead.
     *
     * @param parentActivity    {@link Activity} holding the SnackBar
     * @param model             {@link FlightInfo} object to watch
     */
    public static void addToWatch(final Activity parentActivity, final FlightInfo model) {
        // The limit is 50 when the package string contains "pro", else 15. The check is strict:
        // with 15, a save is allowed while the count is 0 to 14, so the list can reach 15.
        int maxList = "com.zalrolia.sgflight".contains("pro") ? 50 : 15;
        if (FlightDatabase.getInstance(parentActivity).getFlightCount()
                < maxList) {
            // Add to watch list is allowed
            ((SGFlightApp) parentActivity.getApplication()).getTracker().send(
                    new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("UI_ACTION").setAction("WATCH_LIST").setLabel("WATCH_LIST_ADD").build());
            // Save before broadcasting so receivers of FLIGHT_UPDATED see the stored flight.
            FlightDatabase.getInstance(parentActivity).saveFlight(model);
            Intent refreshIntent = new Intent("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED");
            LocalBroadcastManager.getInstance(parentActivity)
                    .sendBroadcast(refreshIntent);
            Snackbar.make(parentActivity
                            .findViewById(android.R.id.content),
                    parentActivity.getString(R.string.added_to_watch,
                            model.getFlightNo()), Snackbar.LENGTH_SHORT)
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Undo deletes the same model object and sends the same refresh
                            // broadcast.
                            FlightDatabase.getInstance(parentActivity)
                                    .deleteFlight(model);
                            Intent refreshIntent = new Intent("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED");
                            LocalBroadcastManager.getInstance(parentActivity)
                                    .sendBroadcast(refreshIntent);
                        }
                    }).show();
        } else {
            // Notify user that they have reached maximum capacity and refrain them from adding
            Snackbar.make(parentActivity
                            .findViewById(android.R.id.content),
                    parentActivity.getString(R.string.watch_full, maxList),
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Start the process of removing the given {@link FlightInfo} from watch list, and show a
     * SnackBar to notify the user of the status of such request. An option to undo this action is
     * available in the SnackBar.
     *
     * @param parentActivity    {@link Activity} holding the SnackBar
     * @param flight            {@link FlightInfo} object to stop watching
     */
    public static void removeFromWatch(final Activity parentActivity, final FlightInfo flight) {
        // Deleted at once; the snackbar only offers undo, which saves the same object back. Undo
        // does not check the list limit.
        FlightDatabase.getInstance(parentActivity).deleteFlight(flight);
        Intent refreshIntent = new Intent("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED");
        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(refreshIntent);
        Snackbar.make(parentActivity.findViewById(android.R.id.content),
                parentActivity.getString(R.string.removed_from_watch,
                        flight.getFlightNo()), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FlightDatabase.getInstance(parentActivity)
                                .saveFlight(flight);
                        Intent refreshIntent = new Intent("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED");
                        LocalBroadcastManager.getInstance(parentActivity)
                                .sendBroadcast(refreshIntent);
                    }
                }).show();
    }

    /**
     * Parse the date field of a Flight object. Normally will return getScheduledTime() value.
     * Only when a flight has updated time will this method construct the date from the string
     *
     * @param airline   flight whose time is parsed
     * @return Date when the plane arrives or departs
     * @throws ParseException if the updated time cannot be parsed
     */
    public static Date parseEstimatedTime(FlightInfo airline) throws ParseException {
        Date date;
        // A null or empty estimated time falls back to getScheduledTime without any parsing.
        if (airline.getEstimatedTime() != null && !airline.getEstimatedTime().equals("")) {
            // estimatedTime field holding updated time for flight if any
            if (airline.getEstimatedTime().endsWith(")")) { // contain time & date info
                // Form "HH:mm (yyyy-M-d)": the time, then the date in brackets. Month and day need
                // no leading zero.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm (yyyy-M-d)", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                date = sdf.parse(airline.getEstimatedTime());
            } else {
                // With no bracketed date, getDate is joined to the time with a space.
                // getDate must therefore begin with a yyyy-M-d date, or ParseException is
                // thrown.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                date = sdf.parse(airline.getDate() + " " + airline.getEstimatedTime());
            }
        } else {
            date = airline.getScheduledTime();
        }
        return date;
    }
}

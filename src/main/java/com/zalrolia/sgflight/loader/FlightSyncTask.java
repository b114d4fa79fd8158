/*
 * Checks the watched flights against a remote flight-status service, raises notifications for
 * status and gate changes, and writes the returned flights back to the local database.
 * onPreExecute() sets up the date format, takes a partial wake lock and gets the database.
 * doInBackground() reads the watch list and records each flight's expected status and gate under a
 * "type|date|flightNo" key. It then sends one request covering all of them and rebuilds flights
 * from the JSON reply, comparing each one under the same key. publishFlights(), run from
 * onPostExecute(), saves the flights, stamps the last update time unless the request failed,
 * notifies the watch screen and the widget, and releases the wake lock.
 */
package com.zalrolia.sgflight.loader;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlight;
import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.model.ArrivalFlight;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.util.FlightUtils;
import com.zalrolia.sgflight.widget.FlightWidget;
import com.zalrolia.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightSyncTask extends AsyncTask<Void, Void, List<FlightInfo>> {

    /**
     * Taken in onPreExecute() and released at the end of publishFlights(), so the device stays
     * awake from setup until the results are published.
     */
    private PowerManager.WakeLock wakeLock;

    private final Context context;
    /**
     * Built in onPreExecute() only for the serviceLastUpdate stamp; it prints day/month and
     * 24-hour time in UTC+8.
     */
    private SimpleDateFormat dateFormat;
    private FlightDatabase flightDatabase;
    private final String apiUrl = "https://api.flightwatch.example/";
    /**
     * True for a scheduled sync. Notifications are then raised only if the manual_refresh_noti
     * preference is on, whereas a non-automatic run checks for changes regardless.
     */
    private final boolean automatic;
    /**
     * Set when the request or parsing throws; publishFlights() then leaves serviceLastUpdate
     * unchanged.
     */
    private boolean failed;


    public FlightSyncTask(Context context,
                          boolean automatic) {
        this.context = context;
        this.automatic = automatic;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dateFormat = new SimpleDateFormat("d/M HH:mm", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

        PowerManager pm = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FMS");
        wakeLock.acquire();

        flightDatabase = FlightDatabase.getInstance(context);
    }


    @Override
    protected List<FlightInfo> doInBackground(Void... params) {

        SharedPreferences prefs = context.getSharedPreferences(
                "SGFPrefsFile", 0);

        NotificationManagerCompat noti
                = NotificationManagerCompat.from(context);

        Map<String, String> checkedFlightsStatus
                = new HashMap<String, String>();
        Map<String, String> checkedFlightsGates
                = new HashMap<String, String>();

        // The same query WatchListLoader uses, so the sync checks exactly the flights the list
        // shows.
        List<FlightInfo> watchedFlights = flightDatabase.getFlights(false);
        // Result list. It stays empty when nothing is watched, and publishFlights() still runs on
        // it, stamping the update time and sending the broadcasts.
        List<FlightInfo> pfl = new ArrayList<FlightInfo>();

        if (watchedFlights.size() == 0){
            return pfl;
        }


        // The token is fetched first because it goes into the inner query built below.
        String token = NetworkUtil.requestToken(apiUrl);

        // Preference defaults: English, time-change alerts on, gate alerts off.
        String langPref = prefs.getString("lang", "en");
        boolean timeChange = prefs.getBoolean("timeChange", true);
        boolean gateChange = prefs.getBoolean("gateChange", false);


        // Inner query: a fixed type and version, a key taken from the current time in milliseconds
        // so each request differs, the language, the token, and one repeated flight parameter for
        // each watched flight, added in the loop below.
        Uri.Builder builder1 = new Uri.Builder();
        builder1.appendQueryParameter("type", "mon");
        builder1.appendQueryParameter("version", "1.4.7");
        builder1.appendQueryParameter("key", "" + System.currentTimeMillis());
        builder1.appendQueryParameter("lang", langPref);
        builder1.appendQueryParameter("token", token);

        for (FlightInfo fi : watchedFlights) {

            // Flights that are neither arrivals nor departures get a "c" prefix
            String categorizeFlight;
            if (fi instanceof ArrivalFlight || fi instanceof DepartureFlight) {
                categorizeFlight = fi.getType() ;
            } else {
                categorizeFlight = "c" + fi.getType() ;
            }


            // Keys take the form type|date|flightNo, e.g. dep|<date>|XY1, or carr|<date>|XY2 for a
            // plain FlightInfo of type arr. The reply branches rebuild keys in the same form so
            // that both maps can be looked up.
            String flightKey = categorizeFlight + "|"+ fi.getDate() + "|"
                    + fi.getFlightNo();

            builder1.appendQueryParameter("flight", flightKey);

            // Without a shown status the response side compares "Est at " plus the time.
            String flightValue = ("".equals(fi.getStatus()) ? "Est at" : fi.getEnglishStatus()) + " "
                    + fi.getEstimatedTime();

            // Trimming makes an entry with no estimated time match the reply side. Status Delayed
            // with an empty time gives "Delayed " here, which trims to "Delayed" and equals the
            // currentState built from the English status alone.
            flightValue = flightValue.trim();

            checkedFlightsStatus.put(flightKey, flightValue);

            // Only DepartureFlight entries store a gate, and only the "dep" response branch produces
            // currentGate. Other kinds never raise gate notifications.
            if (fi instanceof DepartureFlight){
                checkedFlightsGates.put(flightKey,
                        ((DepartureFlight)fi).getGate());
            }

        }


        // The whole inner query is passed through FlightUtils.encodeQuery() and sent as the single
        // q parameter, next to a fixed s parameter.
        Uri.Builder builder2 = new Uri.Builder();
        builder2.appendQueryParameter("s", "sgflight");
        builder2.appendQueryParameter("q", FlightUtils.encodeQuery(context, builder1.build().getEncodedQuery()));

        try {


            String response;

            response = NetworkUtil.download(apiUrl, builder2.build().getEncodedQuery());


            // The reply must be a JSON array of objects, each with a table field naming its kind.
            // Any other shape throws, which ends the run through the catch below.
            JSONArray jso = new JSONArray(response);

            for (int i = 0; i < jso.length(); i++) {
                String flightKey = "";
                String displayState = "";
                // displayState is the localized text shown in a notification; currentState is the
                // English form compared against checkedFlightsStatus.
                String currentState = null;
                String currentGate = null;

                JSONObject jsonobj = jso.getJSONObject(i);

                if (jsonobj.getString("table").equals("arr")) {
                    ArrivalFlight fi = new ArrivalFlight();

                    fi.setDate(jsonobj.getString("date"));
                    // The time field is used directly as milliseconds for Date.
                    fi.setScheduledTime(new Date(jsonobj.getLong("time")));
                    fi.setFlightNo(jsonobj.getString("flight"));
                    fi.setCity(jsonobj.getString("ori"));
                    fi.setAirline(jsonobj.getString("airline"));
                    fi.setTerminal(jsonobj.getString("term"));
                    fi.setBelt(jsonobj.getString("belt"));
                    fi.setStatus(jsonobj.getString("status"));
                    fi.setStatusId(jsonobj.getString("statid"));
                    fi.setAircraft(jsonobj.getString("aircraft"));
                    fi.setCityCode(jsonobj.getString("citycode"));
                    fi.setAgent(jsonobj.getString("agent"));
                    fi.setEnglishStatus(jsonobj.getString("statusEng"));
                    fi.setRegistration(jsonobj.getString("reg"));
                    fi.setEstimatedTime(jsonobj.getString("atime"));
                    fi.setRouteCode(jsonobj.getString("via"));
                    fi.setCodeshares(jsonobj.getString("slave"));
                    fi.setType("arr");

                    pfl.add(fi);

                    flightKey = "arr"
                            + "|" + fi.getDate()
                            + "|" + fi.getFlightNo();

                    // Three cases build the two status strings. Status plus time gives the status
                    // followed by the time. Time without a status gives the estat resource text
                    // for display and "Est at " for comparison, each followed by the time. No time
                    // gives the status alone. The dep, carr and cdep branches repeat this rule.
                    if (fi.getEstimatedTime()!= null &&
                            !fi.getEstimatedTime().
                                    equals("")) {
                        if (fi.getStatus() != null &&
                                !fi.getStatus().equals("")){

                            displayState = fi.getStatus()
                                    + " " + fi.getEstimatedTime();

                            currentState = fi.getEnglishStatus()
                                    + " " + fi.getEstimatedTime();

                        }else {

                            displayState = context
                                    .getString(R.string.estat)
                                    + " " + fi.getEstimatedTime();

                            currentState = "Est at "
                                    + fi.getEstimatedTime();
                        }
                    } else {

                        displayState = fi.getStatus();

                        currentState = fi.getEnglishStatus();
                    }

                } else if (jsonobj.getString("table").equals("dep")) {

                    DepartureFlight fi = new DepartureFlight();

                    fi.setDate(jsonobj.getString("date"));
                    fi.setScheduledTime(new Date(jsonobj.getLong("time")));
                    fi.setFlightNo(jsonobj.getString("flight"));
                    fi.setCity(jsonobj.getString("dest"));
                    fi.setAirline(jsonobj.getString("airline"));
                    fi.setTerminal(jsonobj.getString("term"));
                    fi.setAisle(jsonobj.getString("aisle"));
                    fi.setGate(jsonobj.getString("gate"));
                    fi.setStatus(jsonobj.getString("status"));
                    fi.setStatusId(jsonobj.getString("statid"));
                    fi.setAircraft(jsonobj.getString("aircraft"));
                    fi.setRegistration(jsonobj.getString("reg"));
                    fi.setCityCode(jsonobj.getString("citycode"));
                    fi.setAgent(jsonobj.getString("agent"));
                    fi.setEnglishStatus(jsonobj.getString("statusEng"));
                    fi.setEstimatedTime(jsonobj.getString("atime"));
                    fi.setRouteCode(jsonobj.getString("via"));
                    fi.setCodeshares(jsonobj.getString("slave"));
                    fi.setType("dep");

                    // isNull() is true for a missing or null hasCheckin, and the flag is then left
                    // as the new object has it. Otherwise 1 means true and any other number means
                    // false.
                    if (!jsonobj.isNull("hasCheckin")){
                        fi.setHasCheckin(jsonobj.getInt("hasCheckin") == 1);
                    }

                    pfl.add(fi);

                    flightKey = "dep"
                            + "|" + fi.getDate()
                            + "|" + fi.getFlightNo();

                    if (fi.getEstimatedTime()!= null &&
                            !fi.getEstimatedTime().
                                    equals("")) {
                        if (fi.getStatus() != null &&
                                !fi.getStatus().equals("")){

                            displayState = fi.getStatus()
                                    + " " + fi.getEstimatedTime();

                            currentState = fi.getEnglishStatus()
                                    + " " + fi.getEstimatedTime();

                        }else {

                            displayState = context
                                    .getString(R.string.estat)
                                    + " " + fi.getEstimatedTime();

                            currentState = "Est at "
                                    + fi.getEstimatedTime();
                        }
                    } else {

                        displayState = fi.getStatus();

                        currentState = fi.getEnglishStatus();
                    }

                    currentGate = fi.getGate();


                } else if (jsonobj.getString("table").equals("carr")) {
                    // Entries that are neither arrivals nor departures become plain FlightInfo
                    // objects with type arr, so the carr key built here matches "c" + "arr" from
                    // the request side.
                    FlightInfo fi = new FlightInfo();

                    fi.setDate(jsonobj.getString("date"));
                    fi.setScheduledTime(new Date(jsonobj.getLong("time")));
                    fi.setFlightNo(jsonobj.getString("flight"));
                    fi.setCity(jsonobj.getString("ori"));
                    fi.setAirline(jsonobj.getString("airline"));
                    fi.setStatus(jsonobj.getString("status"));
                    fi.setStatusId(jsonobj.getString("statid"));
                    fi.setAircraft(jsonobj.getString("aircraft"));
                    fi.setCityCode(jsonobj.getString("citycode"));
                    fi.setEnglishStatus(jsonobj.getString("statusEng"));
                    fi.setRegistration(jsonobj.getString("reg"));
                    fi.setEstimatedTime(jsonobj.getString("atime"));
                    fi.setTerminal(jsonobj.getString("term"));
                    fi.setRouteCode(jsonobj.getString("via"));
                    fi.setCodeshares(jsonobj.getString("slave"));
                    fi.setType("arr");

                    pfl.add(fi);

                    flightKey = "carr"
                            + "|" + fi.getDate()
                            + "|" + fi.getFlightNo();

                    if (fi.getEstimatedTime()!= null &&
                            !fi.getEstimatedTime().
                                    equals("")){
                        if (fi.getStatus() != null &&
                                !fi.getStatus().equals("")){

                            displayState = fi.getStatus()
                                    + " " + fi.getEstimatedTime();

                            currentState = fi.getEnglishStatus()
                                    + " " + fi.getEstimatedTime();

                        }else {

                            displayState = context
                                    .getString(R.string.estat)
                                    + " " + fi.getEstimatedTime();

                            currentState = "Est at "
                                    + fi.getEstimatedTime();
                        }
                    } else {

                        displayState = fi.getStatus();

                        currentState = fi.getEnglishStatus();
                    }


                } else if (jsonobj.getString("table").equals("cdep")){
                    // Mirrors the carr branch, but with the dest field as the city and type dep,
                    // so its key matches "c" + "dep".
                    FlightInfo fi = new FlightInfo();

                    fi.setDate(jsonobj.getString("date"));
                    fi.setScheduledTime(new Date(jsonobj.getLong("time")));
                    fi.setFlightNo(jsonobj.getString("flight"));
                    fi.setCity(jsonobj.getString("dest"));
                    fi.setAirline(jsonobj.getString("airline"));
                    fi.setStatus(jsonobj.getString("status"));
                    fi.setStatusId(jsonobj.getString("statid"));
                    fi.setAircraft(jsonobj.getString("aircraft"));
                    fi.setCityCode(jsonobj.getString("citycode"));
                    fi.setEnglishStatus(jsonobj.getString("statusEng"));
                    fi.setRegistration(jsonobj.getString("reg"));
                    fi.setEstimatedTime(jsonobj.getString("atime"));
                    fi.setTerminal(jsonobj.getString("term"));
                    fi.setRouteCode(jsonobj.getString("via"));
                    fi.setCodeshares(jsonobj.getString("slave"));
                    fi.setType("dep");

                    pfl.add(fi);

                    flightKey = "cdep"
                            + "|" + fi.getDate()
                            + "|" + fi.getFlightNo();

                    if (fi.getEstimatedTime()!= null &&
                            !fi.getEstimatedTime().
                                    equals("")){
                        if (fi.getStatus() != null &&
                                !fi.getStatus().equals("")){

                            displayState = fi.getStatus()
                                    + " " + fi.getEstimatedTime();

                            currentState = fi.getEnglishStatus()
                                    + " " + fi.getEstimatedTime();

                        }else {

                            displayState = context
                                    .getString(R.string.estat)
                                    + " " + fi.getEstimatedTime();

                            currentState = "Est at "
                                    + fi.getEstimatedTime();
                        }
                    } else {

                        displayState = fi.getStatus();

                        currentState = fi.getEnglishStatus();
                    }

                }


                // Compare with the stored watch list and notify about changes
                if (prefs.getBoolean(
                        "manual_refresh_noti",
                        false)
                        || !automatic) {

                    // The notification title is the flight-number part of the key up to its first
                    // comma, e.g. dep|<date>|XY1,AB2 gives XY1.
                    String fName = flightKey.split("\\|")[2]
                            .split(",")[0];


                    // A status notification needs a non-empty new state that differs from the
                    // stored one. A key missing from the watch list compares against null, so a
                    // non-empty state for it counts as changed.
                    if (currentState != null
                            && !currentState.equals("")
                            && !currentState.equals(
                            checkedFlightsStatus.get(flightKey))) {

                        if ("com.zalrolia.sgflight".contains("pro")) {
                            if (!timeChange && checkedFlightsStatus.get(
                                    flightKey) != null &&
                                    currentState.substring(0, 3).equals(
                                            checkedFlightsStatus.get(
                                                    flightKey).substring(
                                                    0, 3))) {

                                continue;
                            }
                        }

                        String ticker = fName + " -> " + displayState;

                        String text = context.getString(
                                R.string.status_change_to,
                                context.getString(R.string.status)) +
                                " " + displayState;

                        // Status alerts are grouped under WATCH_STATUS, apart from gate alerts.
                        NotificationCompat.Builder builder
                                = buildNotification(prefs,
                                "WATCH_STATUS");

                        builder.setContentTitle(fName);
                        builder.setTicker(ticker);
                        builder.setContentText(text);

                        builder.setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(text));

                        // The id comes from the key's hash, so a later status change for the same
                        // flight replaces its earlier notification instead of adding another.
                        noti.notify(flightKey.hashCode(),
                                builder.build());
                    }

                    // Gate alerts need the gateChange preference and a gate that differs from the
                    // one stored before the request.
                    if (gateChange
                            && currentGate != null &&
                            !currentGate.equals(
                                    checkedFlightsGates.get(flightKey))) {

                        String ticker = fName + " -> " + context.getString(
                                R.string.gate) + " " + currentGate;

                        String text = context.getString(
                                R.string.status_change_to,
                                context.getString(R.string.gate)) +
                                " " + currentGate;

                        NotificationCompat.Builder builder
                                = buildNotification(prefs,
                                "WATCH_GATE");

                        builder.setContentTitle(fName);
                        builder.setTicker(ticker);
                        builder.setContentText(text);

                        builder.setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(text));

                        // Appending G gives gate alerts their own id, so a gate notification and a
                        // status notification for one flight can be shown together.
                        noti.notify((flightKey + "G").hashCode(),
                                builder.build());
                    }

                }

            }


        } catch (Exception e) {
            // Keep the flights parsed so far, but do not stamp the update time
            failed = true;
        }

        // Holds every flight parsed before any failure, in reply order.
        return pfl;
    }

    @Override
    protected void onPostExecute(List<FlightInfo> data) {
        publishFlights(data);
    }

    /**
     * Called from onPostExecute() with the list from doInBackground(). It writes the database
     * first, then stamps the time, broadcasts, refreshes widgets and finally releases the wake
     * lock.
     */
    protected void publishFlights(List<FlightInfo> data) {
        super.onPostExecute(data);


        for (FlightInfo fi : data) {
            // Each returned flight is written back through updateFlight(); watched flights absent
            // from the reply are not touched here.
            flightDatabase.updateFlight(fi);
        }


        SharedPreferences.Editor editor = context.getSharedPreferences(
                "SGFPrefsFile", 0).edit();

        // The stamp uses dateFormat's UTC+8 time with an SGT suffix and is written only when no
        // exception was caught.
        if (!failed) editor.putString("serviceLastUpdate",
                dateFormat.format(new Date()) + " SGT");

        editor.apply();


        // Sent after the database writes are issued, so a receiver that reloads the watch list
        // does so after them.
        Intent i = new Intent("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(i);


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                context.getApplicationContext());


        ComponentName FWidget = new ComponentName(
                context.getApplicationContext(), FlightWidget.class);


        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(FWidget);


        // Widgets are asked to refresh their list only when at least one widget instance exists.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            appWidgetManager.notifyAppWidgetViewDataChanged(
                    appWidgetIds, R.id.list);
        }


        // isHeld() guards release() so the lock is released only while it is held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    /**
     * Returns a builder carrying the shared tap action, icon, colour, lights, sound and vibration;
     * callers add the title, ticker and text. The group argument keeps status and gate alerts
     * apart.
     */
    private NotificationCompat.Builder buildNotification(
            SharedPreferences prefs, String group) {
        Intent notificationIntent = new Intent(context, SGFlight.class);
        notificationIntent.putExtra("toWatch", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from here reuse one
        // PendingIntent with refreshed extras, and each one opens the watch view through the
        // toWatch extra.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The ringtone preference holds a URI string; without it, the system default notification
        // sound is used.
        Uri sound = Uri.parse(prefs.getString("ringtone",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()));


        // Posted on the WATCH_LIST_CHANNEL channel with blue lights blinking 300 ms on and 600 ms
        // off; tapping the notification dismisses it.
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context,
                "WATCH_LIST_CHANNEL")
                .setContentIntent(contentIntent)
                .setLights(Color.BLUE, 300, 600).setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS).setGroup(group);

        // From Lollipop on, the dedicated small icon is tinted with the toolbar colour; older
        // versions use the launcher icon.
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_noti);
            builder.setColor(context.getResources().getColor(
                    R.color.toolbar_color));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }


        // Sound and vibration both default to on. With both off, neither is set and the
        // notification adds no sound or vibration of its own.
        if (prefs.getBoolean("sound", true) &&
                prefs.getBoolean("vibration", true)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setSound(sound);
        } else if (prefs.getBoolean("sound", true)) {
            builder.setSound(sound);
        } else if (prefs.getBoolean("vibration", true)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // High priority matters on versions that take notification importance from the builder
        // rather than from the channel.
        builder.setPriority(Notification.PRIORITY_HIGH);


        return builder;
    }
}

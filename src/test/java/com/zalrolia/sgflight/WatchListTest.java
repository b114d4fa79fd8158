/*
 * Exercises the watch list end to end: adding and removing flights on the main SGFlight screen and
 * in a menu-style fragment, syncing saved flights against fetched statuses,
 * FlightMonitoringService running on an alarm timer, the reminder broadcast and the home-screen
 * widget. The state the tests share is the FlightDatabase singleton, SGFPrefsFile, and
 * StubServer's status for "dep|SQ34". Tests change that status, and tearDown sets it back. Saved
 * flights come from board, which fetches with the same loader as the screens, so they match what
 * the server later reports.
 */
package com.zalrolia.sgflight;

import static com.zalrolia.sgflight.TestSupport.texts;
import static com.zalrolia.sgflight.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.fragment.ArrivalFragment;
import com.zalrolia.sgflight.fragment.TraditionalWatchFragment;
import com.zalrolia.sgflight.fragment.WatchFragment;
import com.zalrolia.sgflight.loader.FlightListLoader;
import com.zalrolia.sgflight.loader.FlightListLoader.QueryType;
import com.zalrolia.sgflight.model.DepartureFlight;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.service.FlightMonitoringService;
import com.zalrolia.sgflight.widget.FlightWidget;
import com.zalrolia.sgflight.widget.WidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The watch list: the list itself, its menu form, sync, background monitoring, reminders, widget. */
@RunWith(RobolectricTestRunner.class)
public class WatchListTest {

	@Before
	public void setUp() {
		StubServer.start();
		// Closing the singleton makes the next getInstance open a fresh one, so no test sees
		// another's instance.
		FlightDatabase.closeInstance();
	}

	@After
	public void tearDown() throws Exception {
		// AsyncTask.SERIAL_EXECUTOR runs its tasks one after another, so this countDown runs only
		// after any sync queued before it; waiting on it, for 10 s at most, keeps a sync still
		// running from touching the status or database reset below.
		CountDownLatch syncsDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(syncsDone::countDown);
		syncsDone.await(10, TimeUnit.SECONDS);
		// Restores the status that other tests expect for this flight.
		StubServer.setStatus("dep|SQ34", "Confirmed");
		FlightDatabase.closeInstance();
	}

	public static FlightDatabase db() {
		return FlightDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE);
	}

	/** A board as the server lists it, on the day so many days from today. */
	public static List<FlightInfo> board(QueryType board, int days) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
		day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		Bundle args = new Bundle();
		// The date is today plus days × 86,400,000 ms, formatted in GMT+08:00; days = -1 gives
		// yesterday, 2 the day after tomorrow.
		args.putString("date", day.format(new Date(System.currentTimeMillis() + days * 86400000L)));
		// fetchFlights is called directly on the calling thread, with no loader manager involved.
		return new FlightListLoader(RuntimeEnvironment.getApplication(), board, args).fetchFlights();
	}

	public static FlightInfo flight(QueryType board, int days, String name) {
		for (FlightInfo f : board(board, days)) {
			// Returns the first flight with that number; a name not on the board fails the test.
			if (f.getFlightNo().equals(name)) return f;
		}
		throw new AssertionError(name + " not on the board");
	}

	/** The snackbar showing the text, once it shows. */
	public static View snackbar(Activity activity, String text) throws Exception {
		View[] bar = new View[1];
		// The one-element array carries the found view out of the lambda; the text is the failure
		// message.
		assertTrue(text, waitUntil(() -> (bar[0] = find(activity.getWindow().getDecorView(), text)) != null));
		return bar[0];
	}

	private static View find(View v, String text) {
		// Any view whose class name ends in "SnackbarLayout" qualifies; isShown requires it and
		// its ancestors to be visible, and startsWith leaves room for texts that follow.
		if (v.getClass().getName().endsWith("SnackbarLayout") && v.isShown() && texts(v).startsWith(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	public static void undo(View snackbar) {
		// Presses the snackbar's action button, which the snackbars here label "Undo".
		snackbar.findViewById(android.support.design.R.id.snackbar_action).performClick();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Returns the first fragment of the type, or null if the activity holds none.
			if (type.isInstance(f)) return (T) f;
		}
		return null;
	}

	private static String rows(ListFragment list) {
		StringBuilder s = new StringBuilder();
		ListAdapter a = list.getListAdapter();
		// One line per adapter row, each built fresh; the result is empty if no adapter is set.
		for (int i = 0; a != null && i < a.getCount(); i++) s.append(texts(a.getView(i, null, list.getListView()))).append('\n');
		return s.toString();
	}

	private static SGFlight openWatchTab() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SGFlight.class).putExtra("toWatch", true);
		SGFlight app = Robolectric.buildActivity(SGFlight.class, intent).setup().get();
		// The "toWatch" extra opens the main screen on the watch tab; the wait's result is not
		// checked here.
		waitUntil(() -> fragment(app, WatchFragment.class) != null && fragment(app, WatchFragment.class).getListAdapter() != null);
		return app;
	}

	private static void clickYes(DialogInterface dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Title and text of each notification shown, sorted. */
	public static List<String> notified() {
		List<String> shown = new ArrayList<String>();
		for (Notification n : notifications()) shown.add(text(n));
		Collections.sort(shown);
		return shown;
	}

	/** Seconds from the time to the alarm, whatever the looper ran meanwhile. */
	private static long secondsAhead(ScheduledAlarm alarm, long from) {
		// Both times are on the elapsed-realtime clock; integer division truncates, so a trigger
		// 600.9 s ahead counts as 600.
		return (alarm.getTriggerAtMs() - from) / 1000;
	}

	private static String text(Notification n) {
		// Gives "title: text", the form the assertions compare against.
		return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void watchListAddWithUndoRemoveAndClear() throws Exception {
		SGFlight app = Robolectric.buildActivity(SGFlight.class).setup().get();
		ArrivalFragment board = fragment(app, ArrivalFragment.class);
		waitUntil(() -> board.getListAdapter() != null && !board.getListAdapter().isEmpty());
		ListView list = board.getListView();
		int pos = 0;
		while (!((FlightInfo) list.getItemAtPosition(pos)).getFlightNo().equals("SQ979")) pos++;
		// Tapping the row expands it, and the add field is read from the expanded view.
		list.performItemClick(null, pos, 0);
		View add = list.getAdapter().getView(pos, null, list).findViewById(R.id.addWatchField);
		add.performClick();
		View bar = snackbar(app, "SQ979 added to the watch list | Undo | ");
		assertEquals(1, db().getFlightCount());
		// Undo deletes the flight just saved; the second tap below keeps it.
		undo(bar);
		assertEquals(0, db().getFlightCount());
		add.performClick();

		((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(4);
		// Page 4 of the pager holds WatchFragment; the wait covers it being created and given an
		// adapter.
		waitUntil(() -> fragment(app, WatchFragment.class) != null && fragment(app, WatchFragment.class).getListAdapter() != null);
		WatchFragment watch = fragment(app, WatchFragment.class);
		// The saved flight is listed with its scheduled time, codeshare, origin, terminal, belt
		// and status.
		assertTrue(rows(watch), rows(watch).startsWith("12:05 | "));
		assertTrue(rows(watch), rows(watch).contains("| SQ979 TG7979 | Bangkok | T2 | 26 | Confirmed"));

		// Laying out the window gives the list real child views; without it getChildAt(0) would
		// have nothing to long-press.
		View root = app.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		watch.getListView().getChildAt(0).performLongClick();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// "Remove" is the first entry of the row's long-press menu.
		assertEquals("Remove", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		bar = snackbar(app, "SQ979 removed from the watch list | Undo | ");
		// Removal shows an undo snackbar; the undo brings the row back and saves the flight again.
		assertTrue(waitUntil(() -> watch.getListAdapter().isEmpty()));
		undo(bar);
		assertTrue(waitUntil(() -> watch.getListAdapter().getCount() == 1));
		assertEquals(1, db().getFlightCount());

		app.findViewById(R.id.clearbutton).performClick();
		// Clear asks first; the list and the database are emptied only after OK.
		assertEquals("Clear | Remove all flights from the watch list? | Cancel | OK | ", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		clickYes(ShadowDialog.getLatestDialog());
		assertTrue(waitUntil(() -> watch.getListAdapter().isEmpty()));
		assertEquals(0, db().getFlightCount());
	}

	@Test
	public void menuStyleWatchListWithAutoUpdateSwitch() throws Exception {
		// Saved in the opposite order to the one they are listed in.
		db().saveFlight(flight(QueryType.DEP, 0, "SQ34"));
		db().saveFlight(flight(QueryType.ARR, 0, "SQ979"));
		ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
		// The theme is set before setup, because the window decor is built in onCreate with
		// whatever theme is set then.
		host.get().setTheme(R.style.AppTheme);
		AppCompatActivity activity = host.setup().get();
		TraditionalWatchFragment watch = new TraditionalWatchFragment();
		// commitNow adds the fragment synchronously, so it is attached when the wait starts.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, watch).commitNow();
		waitUntil(() -> watch.getListAdapter() != null && watch.getListAdapter().getCount() == 2);
		// Rows are ordered by scheduled time, 12:05 before 16:45, not by the order the flights
		// were saved in.
		assertTrue(rows(watch), rows(watch).matches("12:05 \\| .*\\| SQ979 TG7979 \\| Bangkok .*\n16:45 \\| .*\\| SQ34 UA7234 \\| San Francisco .*\n"));

		RoboMenu menu = new RoboMenu(activity);
		// The options menu is built into a RoboMenu by calling onCreatePanelMenu directly, since
		// no toolbar is drawn.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals("Auto update, Clear, Refresh", menu.getItem(0).getTitle() + ", " + menu.getItem(1).getTitle() + ", " + menu.getItem(2).getTitle());
		CompoundButton autoUpdate = (CompoundButton) menu.getItem(0).getActionView();
		assertFalse(autoUpdate.isChecked());
		// The auto-update item is a switch-like action view; turning it on starts
		// FlightMonitoringService and stores "service" = true.
		autoUpdate.performClick();
		assertEquals(FlightMonitoringService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(prefs().getBoolean("service", false));

		// Waits for the service's first update to write serviceLastUpdate, then removes the key so
		// that only the manual refresh can write it again.
		assertTrue(waitUntil(() -> prefs().contains("serviceLastUpdate")));
		prefs().edit().remove("serviceLastUpdate").commit();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem("Refresh"));
		View progress = activity.findViewById(R.id.progressBarHolder);
		// The progress holder shows at once and hides when the refresh ends, which then writes the
		// time shown as the last update.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(waitUntil(() -> progress.getVisibility() == View.GONE && prefs().contains("serviceLastUpdate")));
		assertEquals("Last update: " + prefs().getString("serviceLastUpdate", null), ((TextView) activity.findViewById(R.id.lastupdate)).getText().toString());

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem("Clear"));
		clickYes(ShadowDialog.getLatestDialog());
		// Clear, confirmed with OK, empties both the list and the database.
		assertTrue(waitUntil(() -> watch.getListAdapter().isEmpty()));
		assertEquals(0, db().getFlightCount());
	}

	@Test
	public void syncWatchedFlightsNotifiesStatusAndGateChanges() throws Exception {
		// Turns on notifications for manual refreshes and for gate changes.
		prefs().edit().putBoolean("manual_refresh_noti", true).putBoolean("gateChange", true).commit();
		DepartureFlight sq34 = (DepartureFlight) flight(QueryType.DEP, 0, "SQ34");
		// The flight is saved with gate A1 while the server lists A2, and the server status is set
		// to Delayed, so one sync finds two changes and posts one notification for each.
		sq34.setGate("A1");
		db().saveFlight(sq34);
		StubServer.setStatus("dep|SQ34", "Delayed");
		SGFlight app = openWatchTab();
		WatchFragment watch = fragment(app, WatchFragment.class);
		app.findViewById(R.id.refreshbutton).performClick();
		// The loading view shows while the sync runs and is gone once the row shows the new gate
		// and status.
		assertEquals(View.VISIBLE, app.findViewById(R.id.watchloading).getVisibility());
		assertTrue(waitUntil(() -> rows(watch).contains("| A2 | Delayed 16:45 |") && app.findViewById(R.id.watchloading).getVisibility() == View.GONE));
		// The last-update text is day/month, a 24-hour time and "SGT".
		assertTrue(((TextView) app.findViewById(R.id.lastupdate)).getText().toString().matches("\\d+/\\d+ \\d\\d:\\d\\d SGT"));
		assertEquals(Arrays.asList("SQ34: Gate changed to A2", "SQ34: Status changed to Delayed 16:45"), notified());
		// Tapping a notification opens the app on the watch tab.
		assertTrue(shadowOf(notifications().get(0).contentIntent).getSavedIntent().getBooleanExtra("toWatch", false));
	}

	@Test
	public void backgroundMonitoringOnATimerStopsFromItsNotification() throws Exception {
		SGFlight app = openWatchTab();
		TextView button = (TextView) app.findViewById(R.id.servicebuttontext);
		// The button starts the service through startService, which Robolectric only records, so
		// the service is built from the recorded intent and started by hand.
		assertEquals("Start auto update", button.getText().toString());
		button.performClick();
		assertTrue(prefs().getBoolean("service", false));
		long started = SystemClock.elapsedRealtime();
		ServiceController<FlightMonitoringService> service = Robolectric.buildService(FlightMonitoringService.class,
				shadowOf(app.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		// The foreground notification shows the update interval, 10 minutes by default, and
		// carries a stop action.
		assertEquals("Watching your flights: Update interval (minutes) : 10", text(n));
		assertEquals("Stop auto update", n.actions[0].title);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm timer = alarms.peekNextScheduledAlarm();
		// The timer is 10 minutes, 600 s, from when the service started.
		assertEquals(600, secondsAhead(timer, started));
		// The clock is advanced to the trigger time before the alarm fires, so the next timer is
		// measured from the new time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		long fired = SystemClock.elapsedRealtime();
		alarms.fireAlarm(timer);
		shadowOf(Looper.getMainLooper()).idle();
		// Firing schedules the next timer 600 s on and replaces the old one, leaving a single
		// alarm.
		assertEquals(600, secondsAhead(alarms.peekNextScheduledAlarm(), fired));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The stop action makes the service stop itself and store "service" = false; after
		// destroy, no alarm remains and nothing restarts it.
		n.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(prefs().getBoolean("service", true));
		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(shadowOf(app.getApplication()).getNextStartedService());
	}

	@Test
	public void monitoringRestartsWhenTheSystemStopsItWhileSwitchedOn() throws Exception {
		// Unlike the test above, "service" is still true when the service is destroyed, and within
		// a second it is started again.
		prefs().edit().putBoolean("service", true).commit();
		Robolectric.buildService(FlightMonitoringService.class).create().startCommand(0, 1).destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(FlightMonitoringService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void reminderNotifiesDueWatchedFlightsOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		prefs().edit().putBoolean("reminder", true).commit();
		// One arrival from yesterday and one departure two days ahead; only the arrival gets a
		// reminder.
		db().saveFlight(flight(QueryType.ARR, -1, "SQ979"));
		db().saveFlight(flight(QueryType.DEP, 2, "SQ34"));
		long sent = SystemClock.elapsedRealtime();
		context.sendBroadcast(new Intent("com.zalrolia.sgflight.receiver.ReminderReceiver.REMINDER_ACTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notified().size());
		// The reminder text repeats the share text's form: numbers, scheduled time, origin, then
		// the remaining lines.
		assertTrue(notified().get(0), notified().get(0).matches(
				"SQ979: Arrivals: SQ979 \\(TG7979\\), scheduled at \\d\\d/\\d\\d 12:05\nFrom Bangkok \\(BKK\\) to Singapore\n(?s).*"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		// The next reminder is due 900 s, 15 minutes, after the broadcast.
		assertEquals(900, secondsAhead(next, sent));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		alarms.fireAlarm(next);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notified().isEmpty());
	}

	@Test
	public void homeScreenWidgetOfTheWatchListRefreshesAndOpensTheApp() throws Exception {
		db().saveFlight(flight(QueryType.DEP, 0, "SQ34"));
		db().saveFlight(flight(QueryType.ARR, 0, "SQ979"));
		Context context = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		// Creates a widget instance with the widget layout; its header shows the title only, and
		// the rows come from WidgetService.
		int id = widgets.createWidget(FlightWidget.class, R.layout.widget);
		View widget = widgets.getViewFor(id);
		assertEquals("SGFlight - Watch List | ", texts(widget));
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get()
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The factory needs onCreate, then onDataSetChanged, before getCount reports the saved
		// flights.
		rows.onCreate();
		rows.onDataSetChanged();
		assertEquals(2, rows.getCount());
		// Rows come in time order: the arrival at 12:05 first, then the departure with its gate.
		assertTrue(widgetRow(rows, 0), widgetRow(rows, 0).matches("12:05 \\| \\d\\d/\\d\\d \\| SQ979 \\| Bangkok \\| T2 \\| 26 \\| Confirmed 12:02 \\| "));
		assertTrue(widgetRow(rows, 1), widgetRow(rows, 1).endsWith("| SQ34 | San Francisco | T3 | 5 | A2 | Confirmed 16:45 | "));

		// After the server status changes, the widget's refresh button runs a sync, which writes
		// serviceLastUpdate when it ends; the rows change only after onDataSetChanged reloads
		// them.
		StubServer.setStatus("dep|SQ34", "Boarding");
		widget.findViewById(R.id.refresh).performClick();
		assertTrue(waitUntil(() -> prefs().contains("serviceLastUpdate")));
		rows.onDataSetChanged();
		assertTrue(widgetRow(rows, 1), widgetRow(rows, 1).endsWith("| A2 | Boarding 16:45 | "));

		// Tapping the widget title opens SGFlight on the watch tab.
		widget.findViewById(R.id.title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SGFlight.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("toWatch", false));
	}

	private static String widgetRow(RemoteViewsService.RemoteViewsFactory rows, int i) {
		Context context = RuntimeEnvironment.getApplication();
		// Applying the RemoteViews into a FrameLayout parent inflates a real view whose texts can
		// be read.
		return texts(rows.getViewAt(i).apply(context, new FrameLayout(context)));
	}
}

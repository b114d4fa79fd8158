/*
 * Drives the app's screens under Robolectric: flight and registration history, the flight-details
 * page, sharing, airline check-in and directory, the ATC radio, the announcement screen, a titled
 * dialog and the backup agent. Before each test, setUp starts StubServer, and the boards and
 * statuses asserted below come through it. Each test builds its activity and waits through
 * TestSupport.waitUntil for the adapter that the background load fills. It then clicks views and
 * reads them back through TestSupport.texts. Dialogs are found with ShadowDialog.getLatestDialog,
 * so a helper that acts on a dialog must run after the step that shows it. The main looper is
 * idled after clicks so that posted work runs before the next assertion.
 */
package com.zalrolia.sgflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.zalrolia.sgflight.adapter.FlightStatusAdapter;
import com.zalrolia.sgflight.fragment.DepartureFragment;
import com.zalrolia.sgflight.fragment.ProgressDialogFragment;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.model.AtcStation;
import com.zalrolia.sgflight.service.AbstractATCStreamingService;
import com.zalrolia.sgflight.service.ATCStreamingServiceExo;
import com.zalrolia.sgflight.util.BackupAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86,400,000, used to step expected dates back
	 * or forward by whole days.
	 */
	private static final long DAY = 86400000L;
	/**
	 * The Robolectric application; its shadow records the activities and services that were
	 * started, which the tests read back with getNextStartedActivity and getNextStartedService.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Started before every test, because each screen loads its rows from it.
		StubServer.start();
	}

	/**
	 * Formats in a fixed GMT+08:00 zone and the English locale, so expected dates don't depend on
	 * the machine running the tests; an instant at 20:00 UTC already formats as 04:00 on the next
	 * calendar day here.
	 */
	private static String day(String pattern, long time) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return f.format(new Date(time));
	}

	private static String today() {
		// "yyyy-M-d" leaves month and day unpadded; this is the form the activities get in their
		// "date" extra.
		return day("yyyy-M-d", System.currentTimeMillis());
	}

	/**
	 * Opens HistoryActivity for one lookup key ("flight" or "reg") with today's date and the board
	 * type, then returns its list fragment once the adapter is set; the assertTrue fails the test
	 * if that takes longer than the 10 s waitUntil allows.
	 */
	private ListFragment history(String key, String value, String type) throws Exception {
		Intent intent = new Intent(app, HistoryActivity.class).putExtra(key, value).putExtra("date", today()).putExtra("type", type);
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		final ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.history_fragment);
		assertTrue(TestSupport.waitUntil(() -> list.getListAdapter() != null));
		return list;
	}

	/**
	 * Builds the row with no convertView, so the text reflects the adapter's current data and not
	 * whatever view is on screen.
	 */
	private static String row(ListFragment list, int pos) {
		return TestSupport.texts(list.getListAdapter().getView(pos, null, list.getListView()));
	}

	/**
	 * Reading the decor view takes in the title, the message, list items and button labels, in
	 * layout order.
	 */
	private static String texts(Dialog dialog) {
		return TestSupport.texts(dialog.getWindow().getDecorView());
	}

	/** Long-presses the row and picks the menu entry with that title. */
	private static void menu(ListFragment list, int pos, String title) {
		// setSelection scrolls the row into view, and idling lets the layout pass run; only then
		// does the ListView hold a child for it.
		ListView lv = list.getListView();
		lv.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		// The ListView keeps child views only for visible rows, so the child index is the position
		// minus the first visible one; for example, position 5 with 3 first visible is child 2.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition())));
		// The context menu shows as a framework android.app.AlertDialog, not the support one the
		// other helpers cast to.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are compared by their toString, which for menu items is the title.
			if (items.getItemAtPosition(i).toString().equals(title)) {
				items.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(title + " not in the menu");
	}

	/**
	 * Checks that the latest dialog's texts contain the message, then presses its positive button
	 * and idles so the click's result is posted before the caller asserts.
	 */
	private static void confirm(String message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog).contains(message));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row to expand it and returns the expanded row. */
	private static View expand(ListFragment list, int pos) {
		// performItemClick counts header views, but the adapter does not, so the adapter position
		// is the list position minus the header count; with one header, list position 15 is
		// adapter row 14.
		list.getListView().performItemClick(null, pos, 0);
		return list.getListAdapter().getView(pos - list.getListView().getHeaderViewsCount(), null, list.getListView());
	}

	@Test
	public void historyOfAFlightAndOfARegistration() throws Exception {
		ListFragment list = history("flight", "SQ317", "arr");
		assertEquals("History", list.getActivity().getTitle().toString());
		// Seven rows, one per day: row i is the flight on the day i days before today.
		assertEquals(7, list.getListAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			String date = day("dd/MM", System.currentTimeMillis() - i * DAY);
			// startsWith because further fields follow the landed status; the first argument is
			// the failure message, so a mismatch prints the row.
			assertTrue(row(list, i), row(list, i).startsWith("05:40 | " + date + " | SQ317 LH9771 NH5317 | London | T3 | 41 | Landed 05:28"));
		}
		// The expanded history row hides its own history link.
		assertEquals(View.GONE, expand(list, 0).findViewById(R.id.historyField).getVisibility());

		list = history("reg", "9V-SMH", "dep");
		// Looking up by registration puts that registration in the title.
		assertEquals("History - 9V-SMH", list.getActivity().getTitle().toString());
		assertEquals(7, list.getListAdapter().getCount());
		// Row 6 is the oldest day, six days back.
		assertTrue(row(list, 6), row(list, 6).contains("00:05 | " + day("dd/MM", System.currentTimeMillis() - 6 * DAY) + " | SQ322"));

		list = history("flight", "ZZ999", "arr");
		// A flight with no records leaves the adapter empty and shows a toast in place of rows.
		assertTrue(list.getListAdapter().isEmpty());
		assertEquals("No history available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flightStatusPageFromDetailsButton() throws Exception {
		ListFragment list = history("flight", "SQ317", "arr");
		// The details field first opens a date chooser; the page opened below uses today's date,
		// so entry 1 is today in this list.
		expand(list, 0).findViewById(R.id.detailsField).performClick();
		AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(dates).contains("Select departure date"));
		dates.getListView().performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking a date dismisses the chooser before the page dialog shows.
		assertFalse(dates.isShowing());
		assertTrue(texts(page).contains("Details - SQ317"));
		WebView web = page.findViewById(R.id.web);
		// The expected address ends in today's date as yyyy/M/d, which differs from the yyyy-M-d
		// form used in extras.
		String url = "https://www.flightstats.com/v2/flight-details/SQ/317/" + day("yyyy/M/d", System.currentTimeMillis());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals(View.GONE, page.findViewById(R.id.sponsored_ad).getVisibility());
		// The web view stays invisible while the page loads; no ad view is shown here.
		assertEquals(View.INVISIBLE, web.getVisibility());

		// Calling onPageFinished by hand, then advancing the clock by one second, runs whatever
		// the client posts with a delay: the view is shown, the loading view is hidden and a
		// javascript: address is loaded into the page.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
	}

	@Test
	public void shareAFlightFromLongPressMenu() throws Exception {
		ListFragment list = history("flight", "SQ317", "arr");
		// The Share entry starts a chooser, not the send intent itself; the ACTION_SEND intent
		// travels inside it as EXTRA_INTENT.
		menu(list, 0, "Share");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("SQ317", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text lists the codeshare numbers comma-separated in brackets, today's date as
		// dd/MM with the scheduled time, origin, status, terminal and belt, each on its own line.
		assertEquals("Arrivals: SQ317 (LH9771,NH5317), scheduled at " + day("dd/MM", System.currentTimeMillis()) + " 05:40\n"
				+ "From London (LHR) to Singapore\nCurrent status: Landed 05:28\nTerminal: 3\nBelt: 41\nProvided by SGFlight",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void airlineCheckinPageFromButtonAndMenu() throws Exception {
		// Stored page "1" is Departures (the settings test shows the same value under that
		// summary), so the main screen opens on the departures board; commit writes it before the
		// activity reads it.
		app.getSharedPreferences("SGFPrefsFile", 0).edit().putString("default_page", "1").commit();
		SGFlight activity = Robolectric.buildActivity(SGFlight.class).setup().get();
		ListFragment board = null;
		// Keeps the last DepartureFragment found; if there were none, board would stay null and
		// the wait below would throw.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DepartureFragment) {
				board = (ListFragment) f;
			}
		}
		final ListFragment list = board;
		assertTrue(TestSupport.waitUntil(() -> list.getListAdapter() != null && !list.getListAdapter().isEmpty()));
		// The date button opens a list dialog, and entry 3 switches the board to tomorrow, which
		// the wait below confirms by the first row's date.
		list.getView().findViewById(R.id.date_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 0);
		final String tomorrow = day("dd/MM", System.currentTimeMillis() + DAY);
		// Waiting on the first row's scheduled date, rather than on a non-empty adapter, rules out
		// matching today's board that is still shown.
		assertTrue(TestSupport.waitUntil(() -> day("dd/MM", ((FlightInfo) list.getListAdapter().getItem(0)).getScheduledTime().getTime()).equals(tomorrow)));
		// SQ26 leaves at 01:30 tomorrow, more than an hour ahead whatever the time now
		assertEquals("SQ26", ((FlightInfo) list.getListAdapter().getItem(2)).getFlightNo());
		TextView checkin = expand(list, 2).findViewById(R.id.checkinField);
		assertEquals(View.VISIBLE, checkin.getVisibility());
		// The check-in field asks for confirmation before anything is opened.
		checkin.performClick();
		confirm("Open the airline check-in page?");
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// After OK, an ACTION_VIEW intent carries the airline's check-in page with its two-letter
		// code.
		assertEquals("http://flights.example/sg/checkin.php?airline=SQ", page.getDataString());

		// The long-press entry goes through the same confirmation, but the address it opens also
		// carries a language parameter.
		menu(list, 2, "Check-in");
		confirm("Open the airline check-in page?");
		assertEquals("http://flight.flightdata.example/sg/checkin.php?airline=SQ&lang=en", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void airlineDirectoryExpandRowAndDialEnquiry() throws Exception {
		// Telephony is reported as present before the screen is built.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		AirlineActivity activity = Robolectric.buildActivity(AirlineActivity.class).setup().get();
		final ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.airline_fragment);
		assertTrue(TestSupport.waitUntil(() -> list.getListAdapter() != null && !list.getListAdapter().isEmpty()));
		// 18 rows, and row 14 collapsed shows only code, name and terminal.
		assertEquals(18, list.getListAdapter().getCount());
		assertEquals("SQ | Singapore Airlines | 3 | ", row(list, 14));
		// List position 15 is the same airline as adapter row 14, because the list has one header
		// view; expanding adds the enquiry number, agent and website.
		View sq = expand(list, 15);
		// The terminal field of the expanded row gets this text colour.
		assertEquals(0xff26a69a, ((TextView) sq.findViewById(R.id.termField)).getCurrentTextColor());
		assertEquals("SQ | Singapore Airlines | 3 | Enquiry | +65 6223 8888 | Agent | SATS | Website | www.singaporeair.com | ",
				TestSupport.texts(sq));
		sq.findViewById(R.id.enquiryField).performClick();
		confirm("Call the airline enquiry number?");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		// The call goes out as ACTION_VIEW with a tel: address holding the number exactly as
		// displayed, spaces included.
		assertEquals("tel:+65 6223 8888", dial.getDataString());
	}

	@Test
	public void atcRadioListPlayAndStop() throws Exception {
		// The service is created directly and its binder registered for bindService, so the
		// activity binds to this very instance and the test can drive onStartCommand and read its
		// state.
		ATCStreamingServiceExo service = Robolectric.buildService(ATCStreamingServiceExo.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ATCStreamingServiceExo.class), service.onBind(null));
		ATCActivity activity = Robolectric.buildActivity(ATCActivity.class).setup().get();
		final ListView list = activity.findViewById(R.id.atclist);
		// Waits for all four stations to be listed.
		assertTrue(TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
		assertEquals("Singapore Approach | Up | Approach 119.300 | ", TestSupport.texts(list.getAdapter().getView(0, null, list)));
		View ground = list.getAdapter().getView(2, null, list);
		assertEquals("Singapore Changi Ground | Down | Ground 121.725 | ", TestSupport.texts(ground));
		// A station that is down shows its status in this colour.
		assertEquals(0xffff0000, ((TextView) ground.findViewById(R.id.statusField)).getCurrentTextColor());
		AtcStation seletar = new AtcStation();
		seletar.setName("Seletar Tower");
		// Rendering a station with only a name into the ground row as convertView yields just the
		// name and "Down": the frequency text of the recycled row does not carry over.
		assertEquals("Seletar Tower | Down | ", TestSupport.texts(new FlightStatusAdapter(activity, Arrays.asList(seletar)).getView(0, ground, list)));
		TextView name = activity.findViewById(R.id.radio_name);
		Button button = activity.findViewById(R.id.radio_button);
		assertEquals("Listen", button.getText().toString());

		// Clears earlier records so the check below sees only what the click starts.
		shadowOf(app).clearStartedServices();
		// Clicking a station that is down starts no service.
		list.performItemClick(null, 2, 0);
		assertNull(shadowOf(app).getNextStartedService());

		list.performItemClick(null, 1, 0);
		// Clicking another station starts the streaming service with the station name and channel
		// id as extras.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("Singapore Changi Tower", start.getStringExtra("name"));
		assertEquals("wsss_twr", start.getStringExtra("channelId"));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not deliver the start by itself, so the recorded intent is passed to
		// onStartCommand directly.
		service.onStartCommand(start, 0, 1);
		// runOneTask runs a single queued main-thread task, so the button is caught in its
		// intermediate "Connecting…" state before a full idle moves playback on.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Connecting…", button.getText().toString());
		assertEquals("Singapore Changi Tower", name.getText().toString());
		assertEquals("Playing ATC radio", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
		shadowOf(Looper.getMainLooper()).idle();
		// After the remaining tasks run, the service reports PLAYING and the button turns to Stop.
		assertEquals(AbstractATCStreamingService.PlaybackState.PLAYING, service.getState());
		assertTrue(button.isEnabled());
		assertEquals("Stop", button.getText().toString());

		// Stop leaves the service STOPPED, clears the name to "---", disables the button and
		// records a stopService for the streaming service.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AbstractATCStreamingService.PlaybackState.STOPPED, service.getState());
		assertEquals("---", name.getText().toString());
		assertFalse(button.isEnabled());
		assertEquals(ATCStreamingServiceExo.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void atcStateBroadcastBeforeTheServiceIsBound() {
		// With the service unbindable, the activity never gets a binder; a state broadcast
		// arriving then leaves the button at "Listen".
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, ATCStreamingServiceExo.class));
		ATCActivity activity = Robolectric.buildActivity(ATCActivity.class).setup().get();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zalrolia.hkflight.service.ATCStreamingService"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Listen", ((Button) activity.findViewById(R.id.radio_button)).getText().toString());
	}

	@Test
	public void atcStreamThatEndsReleasesThePlayerAndStops() {
		ATCStreamingServiceExo exo = Robolectric.buildService(ATCStreamingServiceExo.class).create().get();
		// Starting playback on the service directly, without an activity, reaches PLAYING once the
		// looper is idled.
		exo.startPlayback("Singapore Changi Tower", "wsss_twr");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AbstractATCStreamingService.PlaybackState.PLAYING, exo.getState());
		// An ENDED player state moves the service to STOPPED, nulls its private player field and
		// makes it stop itself.
		exo.onPlayerStateChanged(true, ExoPlayer.STATE_ENDED);
		assertEquals(AbstractATCStreamingService.PlaybackState.STOPPED, exo.getState());
		assertNull(ReflectionHelpers.getField(exo, "player"));
		assertTrue(shadowOf(exo).isStoppedBySelf());
	}

	@Test
	public void announcementScreenShowsTextAndUpOpensApp() {
		Intent intent = new Intent(app, AnnouncementActivity.class).putExtra("announce", "Terminal 2 is closed for renewal.")
				.putExtra("startFromNoti", true);
		AnnouncementActivity activity = Robolectric.buildActivity(AnnouncementActivity.class, intent).setup().get();
		assertEquals("Terminal 2 is closed for renewal.", ((TextView) activity.findViewById(R.id.text)).getText().toString());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		assertEquals(SGFlight.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void titledMessageDialogShowsItsArguments() {
		// AnnouncementActivity serves only as a host that has a support fragment manager.
		AnnouncementActivity activity = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", "Please wait");
		args.putString("message", "Loading the watch list");
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "progress");
		// show commits a fragment transaction, and idling the looper lets it run so that getDialog
		// is non-null.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.getDialog().isShowing());
		// Title then message, with no buttons or other text.
		assertEquals("Please wait | Loading the watch list | ", texts(dialog.getDialog()));
	}

	@Test
	public void settingsBackupCoversThePreferencesFile() {
		// The manifest names BackupAgent, and its dispatcher's private helper map holds one
		// helper, under "prefs", whose first preference group is SGFPrefsFile.
		assertEquals(BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
		BackupAgentHelper agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
		Map<String, ?> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		assertEquals("[prefs]", helpers.keySet().toString());
		SharedPreferencesBackupHelper prefs = (SharedPreferencesBackupHelper) helpers.get("prefs");
		assertEquals("SGFPrefsFile", ((String[]) ReflectionHelpers.getField(prefs, "mPrefGroups"))[0]);
	}
}

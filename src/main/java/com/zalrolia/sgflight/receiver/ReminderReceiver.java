/*
 * Runs each time the reminder alarm fires. It reads the settings from SGFPrefsFile, asks
 * FlightDatabase for watched flights due before a cutoff, and posts one high-priority notification
 * per flight, each of which reopens the Watch List. It then arms a new one-shot alarm. The
 * reminders go on only while each run reaches that last step with "reminder" still on.
 */
package com.zalrolia.sgflight.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlight;
import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.util.FlightUtils;

/**
 * Receives the reminder alarm set by AdvanceSettingFragment: notifies each watched flight due within
 * "reminder_time" minutes once, and sets the next alarm while "reminder" is on.
 */
public class ReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE);
		// Cutoff in epoch milliseconds: "reminder_time" holds minutes as a string, so "60" gives
		// now + 3,600,000 ms. A value that is not a whole number makes parseInt throw, and then
		// nothing is posted or rescheduled.
		long dueTime = System.currentTimeMillis() + 60000L * Integer.parseInt(prefs.getString("reminder_time", "60"));
		FlightDatabase db = FlightDatabase.getInstance(context);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		// One tap action serves every notification. CLEAR_TOP with SINGLE_TOP hands it to a
		// running SGFlight instead of stacking a new one, and NEW_TASK is needed to start an
		// activity from a receiver's context.
		Intent mainIntent = new Intent(context, SGFlight.class);
		mainIntent.putExtra("toWatch", true);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated runs reuse one PendingIntent and
		// refresh its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		for (FlightInfo fi : db.getDueFlights(dueTime)) {
			// The stored flight number may hold several numbers joined by commas; only the first
			// becomes the title.
			String title = fi.getFlightNo().split(",")[0];
			String text = FlightUtils.flightSummary(context, fi);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "WATCH_LIST_CHANNEL")
					.setContentIntent(contentIntent).setAutoCancel(true)
					.setCategory(NotificationCompat.CATEGORY_REMINDER).setGroup("WATCH_REMINDER")
					.setContentTitle(title).setTicker(title).setContentText(text)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
					.setPriority(Notification.PRIORITY_HIGH);
			// Lollipop and later get the dedicated small icon tinted with the toolbar colour;
			// older versions fall back to the launcher icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setSmallIcon(R.drawable.ic_noti);
				builder.setColor(context.getResources().getColor(R.color.toolbar_color));
			} else {
				builder.setSmallIcon(R.mipmap.ic_launcher);
			}
			if (prefs.getBoolean("sound", true)) {
				// A saved ringtone URI wins; without one, the system default notification sound is
				// used.
				builder.setSound(Uri.parse(prefs.getString("ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
			}
			if (prefs.getBoolean("vibration", true)) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			// The id hashes type, date and flight number plus "R", so a flight posted again
			// replaces its own notification while different flights get separate ones.
			notificationManager.notify((fi.getType() + "|" + fi.getDate() + "|" + fi.getFlightNo() + "R").hashCode(), builder.build());
			// Keeps the flight out of the next getDueFlights, so it is reminded only once.
			db.markReminded(fi);
		}

		// With "reminder" off, this run still posts the flights above, but no next alarm is set,
		// so the chain ends here.
		if (!prefs.getBoolean("reminder", false)) {
			return;
		}
		// The next alarm, set the same way as AdvanceSettingFragment so its cancel matches.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("com.zalrolia.sgflight.receiver.ReminderReceiver.REMINDER_ACTION"), 0);
		// 900,001 ms, which is 15 minutes and 1 ms after this run.
		int triggerInterval = (1000 * 60 * 15) + 1;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// From API 23, setAndAllowWhileIdle lets the alarm fire in Doze. API 19–22 use setExact
		// because plain set may be batched there, and older versions use set, which is exact on
		// them. All three count elapsed time since boot and wake the device.
		if (Build.VERSION.SDK_INT >= 23) {
			alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerInterval, pendingIntent);
		} else if (Build.VERSION.SDK_INT >= 19) {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerInterval, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerInterval, pendingIntent);
		}
	}
}

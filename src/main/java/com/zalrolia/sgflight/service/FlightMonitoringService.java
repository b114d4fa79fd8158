/*
 * Keeps flight data refreshed in the background as a foreground service with a Stop action in its
 * notification. Each start posts the notification and calls scheduleUpdate, which runs a
 * FlightSyncTask at once and sets a wakeup alarm that broadcasts DO_UPDATE after the configured
 * interval. The receiver answers DO_UPDATE by calling scheduleUpdate again, so the alarm re-arms
 * itself one interval at a time. STOP clears the "service" preference before stopSelf, and
 * onDestroy cancels the pending alarm and asks for a restart only while that preference is still
 * true.
 */
package com.zalrolia.sgflight.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlight;
import com.zalrolia.sgflight.loader.FlightSyncTask;

public class FlightMonitoringService extends Service {

	/**
	 * Set to the service itself in onCreate and used when building the alarm PendingIntents.
	 */
	private Context context;

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;

		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalrolia.sgflight.service.FlightMonitoringService.DO_UPDATE");
		filter.addAction("com.zalrolia.sgflight.service.FlightMonitoringService.STOP");
		// Registered before any start, so the first alarm's DO_UPDATE can be received; onDestroy
		// unregisters it.
		registerReceiver(updateReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final SharedPreferences settings = getSharedPreferences("SGFPrefsFile", MODE_PRIVATE);
		// The interval is in minutes with a default of 10; here it only feeds the notification
		// text, and scheduleUpdate reads it again for the alarm.
		final int interval = settings.getInt("update_interval", 10);

		final String message = getString(R.string.update_interval) + " : " + interval;
		final Intent mainIntent = new Intent(this, SGFlight.class);
		mainIntent.putExtra("toWatch", true);
		// SINGLE_TOP with CLEAR_TOP brings an existing SGFlight to the front instead of stacking
		// another, and NEW_TASK is needed to start an activity from a service context.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final Intent stopIntent = new Intent("com.zalrolia.sgflight.service.FlightMonitoringService.STOP");
		final PendingIntent pendingStopIntent = PendingIntent.getBroadcast(
				this, 
				0, 
				stopIntent, 
				PendingIntent.FLAG_CANCEL_CURRENT);				

		// Start the service in the foreground
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SERVICE_CHANNEL")
			.setContentTitle(getString(R.string.monitoring_service))
			.setContentText(message)
			.setContentIntent(resultPendingIntent)
			.setOngoing(true)
			.setAutoCancel(false)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setGroup("SERVICES")
			.addAction(R.drawable.ic_menu_cancel, getString(R.string.stop_service),
					pendingStopIntent);

		// Loading the correct icon
		if (Build.VERSION.SDK_INT >= 21) {
			builder.setSmallIcon(R.drawable.ic_noti);
			builder.setColor(getResources().getColor(R.color.toolbar_color));
		} else {
			builder.setSmallIcon(R.mipmap.ic_launcher);
		}

		builder.setPriority(NotificationCompat.PRIORITY_LOW);

		// Id 9999 keeps this notification apart from the 9998 used by the ATC services.
		startForeground(
				9999,
				builder.build()
		);

		scheduleUpdate();

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(updateReceiver);

		// Cancel service alarm
		final Intent intent = new Intent("com.zalrolia.sgflight.service.FlightMonitoringService.DO_UPDATE");
		// Uses the same action, request code 0 and FLAG_UPDATE_CURRENT as scheduleUpdate, so this
		// resolves to the scheduled PendingIntent and cancel removes that alarm.
		final PendingIntent pending = 
				PendingIntent.getBroadcast(
						context, 
						0, 
						intent, 
						PendingIntent.FLAG_UPDATE_CURRENT);
		
		final AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarms.cancel(pending);

		// cancel notification
		stopForeground(true);

		final Handler handler = new Handler();
		final Runnable restartService = new Runnable() {
           public void run() {
              // Ask for a restart while monitoring is still enabled
              final SharedPreferences settings = getSharedPreferences("SGFPrefsFile", MODE_PRIVATE);
              // After the notification's Stop action this is already false, so a stop by the user
              // is not undone.
              final boolean toWatch = settings.getBoolean("service", false);
        	  if (toWatch) {
        		  sendBroadcast(new Intent("com.zalrolia.sgflight.service.FlightMonitoringService.SERVICE_RESTART"));
        	  }
           }
        };
        // Posted to the main thread's looper and run 500 ms later.
        handler.postDelayed(restartService, 500);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction(); 

			if (action.equals("com.zalrolia.sgflight.service.FlightMonitoringService.DO_UPDATE")) {
				scheduleUpdate();
			} else if (action.equals("com.zalrolia.sgflight.service.FlightMonitoringService.STOP")) {
				final SharedPreferences settings = getSharedPreferences("SGFPrefsFile", MODE_PRIVATE);
				final SharedPreferences.Editor editor = settings.edit();
				// Cleared before stopSelf so that the restart check in onDestroy sees false.
				editor.putBoolean("service", false);
				editor.apply();
				
				stopSelf();
			}
		}
    };
    
    /**
     * Run an update and schedule the next one
     */
    @SuppressLint("NewApi")
	private void scheduleUpdate() {
		// Runs on every call, so a start, a restart and each alarm each trigger one sync.
		final FlightSyncTask task = new FlightSyncTask(context, false);
		task.execute();
		
		final SharedPreferences settings = getSharedPreferences("SGFPrefsFile", MODE_PRIVATE);
		final int intervalMins = settings.getInt("update_interval", 10);

		// Example: an interval of 10 gives elapsedRealtime() + 600000, ten minutes later on a
		// clock that keeps counting during deep sleep.
		long nextUpdate = SystemClock.elapsedRealtime() + (60000 * intervalMins);
		final Intent intent = new Intent("com.zalrolia.sgflight.service.FlightMonitoringService.DO_UPDATE");
		final PendingIntent pending = 
				PendingIntent.getBroadcast(
						context, 
						0, 
						intent, 
						PendingIntent.FLAG_UPDATE_CURRENT);

		final AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
		// From API 19 on, set() may be deferred and batched, so setExact keeps the interval; older
		// versions fire set() alarms exactly.
		if (Build.VERSION.SDK_INT >= 19) {
			alarms.setExact(
	                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
	                    nextUpdate,
	                    pending
			);
		} else {
			alarms.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    nextUpdate,
                    pending
			);
		}
	}

}

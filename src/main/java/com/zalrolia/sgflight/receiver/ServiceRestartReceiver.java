/*
 * Starts FlightMonitoringService again whenever the restart broadcast arrives, using the start
 * call that the running platform version allows.
 */
package com.zalrolia.sgflight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrolia.sgflight.service.FlightMonitoringService;

/**
 * Starts FlightMonitoringService again when it broadcasts SERVICE_RESTART after being destroyed
 * while the "service" setting is on.
 */
public class ServiceRestartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// An explicit intent naming the service class, with no action or extras.
		Intent service = new Intent(context, FlightMonitoringService.class);
		// From API 26, startForegroundService is used instead of startService.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			// A service started this way must call startForeground soon after, or the platform
			// stops the app.
			context.getApplicationContext().startForegroundService(service);
		} else {
			context.getApplicationContext().startService(service);
		}
	}
}

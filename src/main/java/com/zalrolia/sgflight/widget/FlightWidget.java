/*
 * Builds a home-screen widget whose flight list comes from WidgetService and handles the
 * broadcasts from its own buttons. onUpdate gives each widget instance a title, a refresh button
 * and a title tap that broadcast back to this provider, a launch template for list rows, and a
 * remote adapter. onReceive then turns the "refresh" broadcast into a FlightSyncTask run and the
 * "open_app" broadcast into an activity launch.
 */
package com.zalrolia.sgflight.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlight;
import com.zalrolia.sgflight.loader.FlightSyncTask;

public class FlightWidget extends AppWidgetProvider {


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, WidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Intent comparison ignores extras. Writing the intent's own URI, widget id included,
			// into its data makes each widget's adapter intent distinct, so the service does not
			// hand one factory to every widget.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			RemoteViews widget = new RemoteViews(context.getPackageName(),
			R.layout.widget);
			
			widget.setTextViewText(
				R.id.title, context.getString(R.string.app_name) + " - " + context.getString(R.string.tab_watch));
                  
			Intent refresh = new Intent(context, this.getClass());
			refresh.setAction("refresh");
			// Request code 0 and no flags mean every widget instance shares this one refresh
			// PendingIntent.
			PendingIntent pendingRefresh = PendingIntent.getBroadcast(context, 0, refresh, 0);
			widget.setOnClickPendingIntent(R.id.refresh, pendingRefresh);
			
			Intent openApp = new Intent(context, this.getClass());
			openApp.setAction("open_app");
			PendingIntent pendingOpenApp = PendingIntent.getBroadcast(context, 0, openApp, 0);
			widget.setOnClickPendingIntent(R.id.title, pendingOpenApp);
			
			Intent main = new Intent(context, SGFlight.class);
			main.putExtra("toWatch", true);
			main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent mainPI = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
		    // Rows supply only fill-in intents, which are merged into this template, so a tapped
		    // row launches this activity with its toWatch extra.
		    widget.setPendingIntentTemplate(R.id.list, mainPI);
			
			widget.setRemoteAdapter(R.id.list, intent);
			appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
		}

	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The superclass handles the standard widget broadcasts and calls onUpdate; the custom
		// actions are handled by the checks below.
		super.onReceive(context, intent);
		if ("open_app".equals(intent.getAction())) {
			Intent main = new Intent(context, SGFlight.class);
			main.putExtra("toWatch", true);
			main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(main);
		} else if ("refresh".equals(intent.getAction())) {
				FlightSyncTask myFlightTask = new FlightSyncTask(context, true);
				myFlightTask.execute(new Void[0]);
		}
	}

}

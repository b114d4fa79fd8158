/*
 * Watch list fragment whose clear, refresh and auto-update controls are buttons in its own layout.
 * Loader 0 produces the watched flights through WatchListLoader, and onLoadFinished passes them to
 * showFlights, which builds the adapter on the first result and replaces its rows afterwards. The
 * refresh button shows loadingBar and starts a FlightSyncTask, and the bar is hidden whenever a
 * load result arrives or the loader resets. toggleService starts or stops FlightMonitoringService
 * from its running state, stores the matching "service" flag in "SGFPrefsFile" and relabels the
 * service button. Clearing empties the flight database and sends the FLIGHT_UPDATED local
 * broadcast.
 */
package com.zalrolia.sgflight.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.SGFlightApp;
import com.zalrolia.sgflight.adapter.FlightDatabase;
import com.zalrolia.sgflight.adapter.FlightListAdapter;
import com.zalrolia.sgflight.loader.WatchListLoader;
import com.zalrolia.sgflight.loader.FlightSyncTask;
import com.zalrolia.sgflight.model.FlightInfo;
import com.zalrolia.sgflight.service.FlightMonitoringService;
import com.zalrolia.sgflight.util.FlightUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

/**
 * Watch list whose clear, refresh and service controls are buttons in its own layout instead of
 * menu items.
 */
public class WatchFragment extends BaseFragment {
    /**
     * Clickable label for the auto-update toggle. It is set in onCreateView and read by
     * updateServiceButtonText, so it is null before the view exists.
     */
    private TextView serviceButtonText;
    /**
     * Shown by the refresh button and hidden by showFlights and onLoaderReset.
     */
    private ProgressBar loadingBar;

    /**
     * Every load result, first or later, goes through showFlights.
     */
    @Override
    public void onLoadFinished(Loader<List<FlightInfo>> loader, List<FlightInfo> data) {
        showFlights(loader, data);
    }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The fields set in this method are used by onActivityCreated and the loader callbacks, which
    // rely on this method having run first.
    View view = inflater.inflate(R.layout.watch, container, false);

    view.findViewById(R.id.clearbutton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmClear();
        }
    });
    view.findViewById(R.id.refreshbutton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hidden again when a load finishes or the loader resets.
            loadingBar.setVisibility(View.VISIBLE);
            new FlightSyncTask(getActivity(), true).execute();
        }
    });
    serviceButtonText = (TextView) view.findViewById(R.id.servicebuttontext);
    serviceButtonText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleService();
        }
    });
    loadingBar = (ProgressBar) view.findViewById(R.id.watchloading);

    return view;
}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so serviceButtonText is already set.
        updateServiceButtonText();
        // Id 0 is the same loader that reloadIfIdle restarts. initLoader reuses an existing loader
        // with this id instead of starting a new one.
        getLoaderManager().initLoader(0, null, this);
    }

@Override
public void onResume() {
    super.onResume();

    // Reloads on return to catch changes made elsewhere, unless a load is running.
    reloadIfIdle();
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Adds no menu items because the actions are layout buttons.
    super.onCreateOptionsMenu(menu, inflater);
}

@Override
public Loader<List<FlightInfo>> onCreateLoader(int id, Bundle args) {
    return new WatchListLoader(getActivity());
}

public void showFlights(Loader<List<FlightInfo>> loader, List<FlightInfo> data) {
    // adapter is inherited and stays null until the first load result, so this branch runs only
    // once per fragment instance.
    if (adapter == null) {
        adapter = new FlightListAdapter((AppCompatActivity) getActivity(), data, FlightListAdapter.ListMode.WATCH);
        setListAdapter(adapter);

        // The first load creates the adapter and starts one sync. Later loads replace its rows.
        new FlightSyncTask(getActivity(), true).execute();
    } else {
        adapter.updateFlights(data);
    }

    // This runs on every load result, not only the first.
    registerForContextMenu(getListView());

    updateLastUpdateText();

    // Hides the bar after every result, including the initial load that no refresh tap started.
    loadingBar.setVisibility(View.GONE);
}

@Override
public void onLoaderReset(Loader<List<FlightInfo>> loader) {
    loadingBar.setVisibility(View.GONE);
}

public void reloadIfIdle() {
    // Skipped when detached. A running load is not restarted.
    if (isAdded() && !getLoaderManager().hasRunningLoaders()) {
        getLoaderManager().restartLoader(0, null, this);
    }
}

private void updateLastUpdateText() {
    if (getView() != null) {
        // "-" is returned when no update time has been stored, and the label then keeps its layout
        // text.
        String lastUpdate = getActivity()
                .getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE)
                .getString("serviceLastUpdate", "-");

        if (!lastUpdate.equals("-")) {
            TextView tv = (TextView) getView().findViewById(R.id.lastupdate);
            // Unlike TraditionalWatchFragment, this shows the time without the last_update label.
            tv.setText(lastUpdate);
        }
    }
}

private void confirmClear() {
    new AlertDialog.Builder(getActivity())
            .setIcon(android.R.drawable.ic_menu_delete)
            .setTitle(R.string.clear)
            .setMessage(R.string.clear_confirm)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    FlightDatabase db = FlightDatabase.getInstance(getActivity());
                    // The rows are removed before the broadcast, so any list that reloads on it
                    // reads the emptied data.
                    db.clearFlights();

                    // The same action TraditionalWatchFragment's receiver listens for.
                    Intent intent = new Intent("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED");

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
}

/**
 * Each tap flips the service. For example, when the service is running, it is stopped, "service"
 * becomes false and the button then reads start_service.
 */
private void toggleService() {
    SharedPreferences sp = getActivity().getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE);
    // Toggles on the actual service state. The stored "service" flag is set to match.
    if (FlightUtils.isServiceRunning(getActivity())) {
        Intent intent = new Intent(getActivity(), FlightMonitoringService.class);
        // The application context is used for both stopping and starting the service.
        getActivity().getApplicationContext().stopService(intent);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("service", false);
        editor.apply();
    } else {
        Intent intent = new Intent(getActivity(), FlightMonitoringService.class);

        // From API 26, startForegroundService is used instead of startService.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            getActivity().getApplicationContext().startForegroundService(intent);
        } else {
            getActivity().getApplicationContext().startService(intent);
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("service", true);
        editor.apply();

        ((SGFlightApp) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI_ACTION")
                .setAction("WATCH_LIST")
                .setLabel("START_SERVICE")
                .build());
    }

    // Relabels the button from the service state after the toggle.
    updateServiceButtonText();
}

/**
 * The label names the action the next tap performs, so a running service shows stop_service. It
 * checks the live service state rather than the stored "service" flag.
 */
private void updateServiceButtonText() {
    if (FlightUtils.isServiceRunning(getActivity())) {
        serviceButtonText.setText(R.string.stop_service);
    } else {
        serviceButtonText.setText(R.string.start_service);
    }
}
}

/*
 * Shows the watched flights in a list fed by WatchListLoader and keeps that list current. The
 * loader with id 0 starts in onActivityCreated. It is restarted through reloadIfIdle on resume, on
 * menu creation and when a local FLIGHT_UPDATED broadcast arrives. Each result goes to
 * showFlights, which creates the adapter and starts one sync, or else refreshes its rows. The
 * options menu holds a switch that starts or stops FlightMonitoringService, plus clear and refresh
 * actions. Refresh shows the progress overlay until the next FLIGHT_UPDATED hides it, and both
 * receivers are registered only between onStart and onStop.
 */
package com.zalrolia.sgflight.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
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

public class TraditionalWatchFragment extends BaseFragment {
    /**
     * Set in onCreateView; showProgress and hideProgress rely on the view having been created.
     */
    private View progressHolder;
    private final BroadcastReceiver flightUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED")) {
                // Any FLIGHT_UPDATED hides the overlay, whether or not a refresh started it,
                // including the broadcast sent by confirmClear.
                reloadIfIdle();
                hideProgress();
            }
        }
    };
    private final BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("com.zalrolia.sgflight.service.FlightMonitoringService.STOP")) {
                // Rebuilding the menu makes populateMenu read the service state again, so the
                // switch shows it as stopped.
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    };

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.flight, container, false);
    // The shared flight layout is reused, and its date and terminal filter buttons have no use in
    // the watch list.
    view.findViewById(R.id.date_btn).setVisibility(View.GONE);
    view.findViewById(R.id.term_filter_btn).setVisibility(View.GONE);
    progressHolder = view.findViewById(R.id.progressBarHolder);
    return view;
}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Id 0 must match the id that reloadIfIdle restarts.
        getLoaderManager().initLoader(0, null, this);
    }

@Override
public void onResume() {
    super.onResume();

    // Picks up changes made while the fragment was in the background, unless a load is already
    // running.
    reloadIfIdle();
}

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED");

        // Flight updates arrive through the in-process LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(flightUpdateReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.zalrolia.sgflight.service.FlightMonitoringService.STOP");

        // STOP is registered on the activity itself rather than with the local manager, so only a
        // normal system broadcast with that action reaches it.
        getActivity().registerReceiver(stopServiceReceiver, filter);
    }

    @Override
    public void onStop() {
        // Each unregister pairs with a registration in onStart; Context.unregisterReceiver throws
        // if the receiver was not registered, so the two methods must stay in step.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(flightUpdateReceiver);
        getActivity().unregisterReceiver(stopServiceReceiver);

        super.onStop();
    }

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu is rebuilt after each service toggle through invalidateOptionsMenu, so this is also
    // where the list reloads after such a toggle.
    populateMenu(menu);
    super.onCreateOptionsMenu(menu, inflater);

    reloadIfIdle();
}

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onOptionsItemSelected(MenuItem item) {
        final int idx = item.getItemId();
        switch (idx) {
            // The refresh item added in populateMenu; the overlay stays visible until a
            // FLIGHT_UPDATED broadcast reaches flightUpdateReceiver.
            case 1002:
                showProgress();
                new FlightSyncTask(getActivity(), true).execute();
                break;

            // The clear item added in populateMenu; item 1008 shows a switch as its action view,
            // so it is handled by the switch listener and not here.
            case 1009:
                confirmClear();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void populateMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, 1008, Menu.NONE, R.string.auto_update);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SwitchCompat service = new SwitchCompat(getActivity());
        service.setText(R.string.auto_update);
        // The initial position comes from the running service, not from the stored "service" flag.
        service.setChecked(FlightUtils.isServiceRunning(getActivity()));
        service.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences sp = getActivity().getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE);
                // The action depends on whether the service is actually running, not on the switch
                // position b, so the switch always flips the real state.
                if (FlightUtils.isServiceRunning(getActivity())) {
                    Intent intent = new Intent(getActivity(), FlightMonitoringService.class);
                    getActivity().getApplicationContext().stopService(intent);

                    getActivity().invalidateOptionsMenu();

                    SharedPreferences.Editor editor = sp.edit();
                    // The "service" flag records the user's choice next to the real state of the
                    // service.
                    editor.putBoolean("service", false);
                    editor.apply();
                } else {
                    Intent intent = new Intent(getActivity(), FlightMonitoringService.class);
                    // From API 26 a service started from this context must go through
                    // startForegroundService.
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        getActivity().getApplicationContext().startForegroundService(intent);
                    } else {
                        getActivity().getApplicationContext().startService(intent);
                    }

                    getActivity().invalidateOptionsMenu();

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("service", true);
                    editor.apply();

                    ((SGFlightApp) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI_ACTION")
                            .setAction("WATCH_LIST")
                            .setLabel("START_SERVICE")
                            .build());
                }
            }
        });

        // The switch replaces the normal title button of item 1008 in the action bar.
        item.setActionView(service);

        // Order 1 and 2 put clear before refresh, after the switch item added with order 0.
        menu.add(Menu.NONE, 1009, 1, R.string.clear)
                .setIcon(R.drawable.ic_menu_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, 1002, 2, R.string.refresh)
                .setIcon(R.drawable.ic_menu_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

@Override
public Loader<List<FlightInfo>> onCreateLoader(int id, Bundle args) {
    return new WatchListLoader(getActivity());
}

@Override
public void onLoadFinished(Loader<List<FlightInfo>> loader, List<FlightInfo> data) {
    showFlights(loader, data);
}

public void showFlights(Loader<List<FlightInfo>> loader, List<FlightInfo> data) {
    // The first load creates the adapter and starts one sync. Later loads replace its rows with
    // the new data.
    if (adapter == null) {
        // The adapter is created only once; later results reuse it.
        adapter = new FlightListAdapter((AppCompatActivity) getActivity(), data, FlightListAdapter.ListMode.TRAD_WATCH);

        setListAdapter(adapter);

        // This sync runs only on the first load. Refresh from the menu starts another one.
        new FlightSyncTask(getActivity(), true).execute();

    } else {
        adapter.updateFlights(data);
    }

    // Runs on every load, so the list is registered for its context menu again each time.
    registerForContextMenu(getListView());

    updateLastUpdateText();
}

@Override
public void onLoaderReset(Loader<List<FlightInfo>> loader) {
}

private void reloadIfIdle() {
    // isAdded prevents a restart when a broadcast or menu callback arrives while the fragment is
    // detached; skipping running loaders stops a load from being restarted halfway through.
    if (isAdded() && !getLoaderManager().hasRunningLoaders()) {
        getLoaderManager().restartLoader(0, null, this);
    }
}

/**
 * Updates the text field containing the last update time with
 * content retrieved from shared preferences.
 */
private void updateLastUpdateText() {
    // The view is null before onCreateView and after the view is destroyed.
    if (getView() != null) {
        String lastUpdate = getActivity()
                .getSharedPreferences("SGFPrefsFile", Context.MODE_PRIVATE)
                .getString("serviceLastUpdate", "-");

        // "-" is the default when the service has never stored an update time, and then the text
        // is left unchanged.
        if (!lastUpdate.equals("-")) {
            TextView tv = (TextView) getView().findViewById(R.id.lastupdate);
            tv.setText(getString(R.string.last_update) + " "+ lastUpdate);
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
                    // The clear removes every watched flight from the database. The broadcast that
                    // follows makes this fragment, if started, reload the now empty list and hide
                    // the overlay.
                    db.clearFlights();

                    Intent intent = new Intent("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED");

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            })
            .setNegativeButton(android.R.string.no, null).show();
}

protected void showProgress() {
    progressHolder.setVisibility(View.VISIBLE);
}

protected void hideProgress() {
    progressHolder.setVisibility(View.GONE);
}
}

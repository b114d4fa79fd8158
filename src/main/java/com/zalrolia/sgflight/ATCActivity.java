/*
 * Shows a pull-to-refresh list of ATC stations and controls a bound streaming service that plays
 * one station at a time. Station data comes from an AtcLoader through the LoaderManager callbacks,
 * which switch the progress and empty-state views on and off. The service is bound through the
 * application context in onCreate and unbound in onDestroy. The bind callback and local state
 * broadcasts both redraw the radio bar through updateRadioView, which needs streamingService to be
 * set. Tapping a running station restarts the service with that station's name and channel extras.
 */
package com.zalrolia.sgflight;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrolia.sgflight.adapter.FlightStatusAdapter;
import com.zalrolia.sgflight.loader.AtcLoader;
import com.zalrolia.sgflight.model.AtcStation;
import com.zalrolia.sgflight.service.ATCStreamingService;
import com.zalrolia.sgflight.service.ATCStreamingServiceExo;
import com.zalrolia.sgflight.service.AbstractATCStreamingService;
import com.zalrolia.util.NetworkUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;

import java.util.List;

public class ATCActivity extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks {

  private ListView listView;
  private FlightStatusAdapter adapter;
  private SwipeRefreshLayout swipeRefresh;
  private MoPubView adView;
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the bind
   * completes; every use must check for null or run only after connection.
   */
  private AbstractATCStreamingService streamingService;
  private View progressHolder;
  private View noDataHolder;
  /**
   * Chosen once in onCreate by platform level and reused to bind, stop and restart the same
   * service class; each station tap overwrites its name and channelId extras.
   */
  private Intent serviceIntent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.atc);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // onReceive compares against this same action string, so the two must stay identical or state
    // broadcasts will never redraw the radio bar.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.zalrolia.hkflight.service.ATCStreamingService");
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(updateReceiver, filter);

    // JELLY_BEAN and later use the Exo variant. The binder from either class is cast to
    // AbstractATCStreamingService.LocalBinder on connection, so each must return that binder type.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
      serviceIntent = new Intent(this, ATCStreamingServiceExo.class);
    } else {
      serviceIntent = new Intent(this, ATCStreamingService.class);
    }
    // Bound through the application context, so onDestroy must unbind through that same context;
    // BIND_AUTO_CREATE creates the service if it is not already running.
    getApplicationContext().bindService(serviceIntent, serviceConnection,
        Context.BIND_AUTO_CREATE);

    // Being offline only shows a toast; the loader still starts below.
    boolean isOnline = NetworkUtil.isNetworkAvailable(this);
    if (!isOnline) {
      Toast
          .makeText(getApplicationContext(), getString(R.string.require_internet), Toast.LENGTH_SHORT)
          .show();
    }

    progressHolder = (View) findViewById(R.id.progressBarHolder);
    noDataHolder = (View) findViewById(R.id.noDataHolder);

    listView = (ListView) findViewById(R.id.atclist);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        AtcStation item = (AtcStation) listView.getItemAtPosition(pos);
        // Only acts when the service is bound and the tapped station reports isRunning; any other
        // tap does nothing. The current stream and service are stopped before the service is
        // started again with the new station's extras.
        if (streamingService != null && item.isRunning()) {
          streamingService.stopPlayback();
          getApplicationContext().stopService(serviceIntent);
          serviceIntent.putExtra("name", item.getName());
          serviceIntent.putExtra("channelId", item.getChannelId());
          // Android O and later require startForegroundService for this start; older versions use
          // plain startService.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(serviceIntent);
          } else {
            getApplicationContext().startService(serviceIntent);
          }

          SGFlightApp app = (SGFlightApp) getApplication();
          Tracker mTracker = app.getTracker();
          // Records one analytics event per station switch, labelled with the station name.
          mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("UI_ACTION")
              .setAction("RADIO_PLAY")
              .setLabel(item.getName())
              .build());
        }
      }
    });

    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A swipe during a running load does not restart it; the spinner stays until that load
        // finishes and hideLoading clears it.
        if (!getSupportLoaderManager().hasRunningLoaders()) {
          getSupportLoaderManager().restartLoader(0, null, ATCActivity.this);
        }
      }
    });

    // Loader id 0 is shared with the refresh path; initLoader reuses an existing loader with that
    // id, for example after a configuration change, instead of starting a new one.
    getSupportLoaderManager().initLoader(0, null, this);

    adView = (MoPubView) findViewById(R.id.adview);
    // Ads are configured only when the application ID does not contain "pro", and loaded only once
    // the application's started flag is set.
    if (!BuildConfig.APPLICATION_ID.contains("pro")) {
      adView.setAdUnitId(getString(R.string.mopub_adunit));

      SGFlightApp app = (SGFlightApp) getApplication();
      if (app.started.get()) {
        adView.loadAd();
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    SGFlightApp app = (SGFlightApp) getApplication();
    app.getTracker();

    GoogleAnalytics.getInstance(/* context= */ this).reportActivityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    GoogleAnalytics.getInstance(/* context= */ this).reportActivityStop(this);
  }

  @Override
  public void onDestroy() {
    // Must match the application-context bind in onCreate.
    getApplicationContext().unbindService(serviceConnection);
    if (adView != null) {
      adView.destroy();
    }
    LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cast holds only because both candidate services return this binder type; the radio bar
      // is then drawn for the first time.
      AbstractATCStreamingService.LocalBinder binder = (AbstractATCStreamingService.LocalBinder) service;
      streamingService = binder.getService();
      updateRadioView();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      streamingService = null;
    }
  };

  /**
   * Redraws the radio bar from the service state. STOPPED shows the start label with the button
   * disabled and the name left at "---". CONNECTING shows the connecting label, disabled, with the
   * station name. PLAYING enables the stop button and shows the name. Callers must ensure
   * streamingService is non-null.
   */
  private void updateRadioView() {

    TextView arrName = (TextView) findViewById(R.id.radio_name);
    arrName.setText("---");

    Button button = (Button) findViewById(R.id.radio_button);
    if (streamingService.getState() == AbstractATCStreamingService.PlaybackState.STOPPED) {
      button.setText(R.string.start_listen);
      button.setEnabled(false);
    } else if (streamingService.getState() == AbstractATCStreamingService.PlaybackState.CONNECTING) {
      button.setText(R.string.connecting);
      button.setEnabled(false);
      arrName.setText(streamingService.getName());
    } else if (streamingService.getState() == AbstractATCStreamingService.PlaybackState.PLAYING) {
      button.setEnabled(true);
      button.setText(R.string.stop_listen);
      arrName.setText(streamingService.getName());
    }

    // The listener is replaced on every redraw; a click stops playback and then stops the service.
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        streamingService.stopPlayback();
        stopService(serviceIntent);
      }
    });
  }

  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A state broadcast can come before the bind completes or after the service disconnects.
      if (intent.getAction().equals("com.zalrolia.hkflight.service.ATCStreamingService")
          && streamingService != null) {
        updateRadioView();
      }
    }
  };

  @Override
  public Loader<List<AtcStation>> onCreateLoader(int id, Bundle args) {
    // Runs for the initial load and for each refresh restart, so the progress view appears and the
    // empty view hides every time.
    showLoading();
    return new AtcLoader(this);
  }

  @Override
  public void onLoadFinished(Loader loader, Object result) {
    // The callbacks are implemented raw, so the result arrives as Object and is cast back to the
    // station list that AtcLoader produces.
    List<AtcStation> data = (List<AtcStation>) result;
    showStations(loader, data);
  }

  public void showStations(Loader<List<AtcStation>> loader, List<AtcStation> data) {

    // The first result creates the adapter. Later results are appended to the existing adapter
    // with addAll.
    if (adapter == null) {
      adapter = new FlightStatusAdapter(this, data);
      listView.setAdapter(adapter);
    } else {
      adapter.addAll(data);
    }
    hideLoading();
    // An empty list reveals the no-data view. Otherwise it stays hidden, because showLoading hid
    // it.
    if (data.size() == 0) {
      noDataHolder.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Only hides the progress indicators; the adapter keeps its current rows.
    hideLoading();
  }

  private void showLoading() {
    progressHolder.setVisibility(View.VISIBLE);
    noDataHolder.setVisibility(View.GONE);
  }

  private void hideLoading() {
    progressHolder.setVisibility(View.GONE);
    // Also stops the swipe spinner that the refresh gesture started.
    swipeRefresh.setRefreshing(false);
  }
}

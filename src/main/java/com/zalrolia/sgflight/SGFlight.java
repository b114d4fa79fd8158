/*
 * Hosts the five flight boards as tabs in a ViewPager and opens the other screens from the menu.
 * The start page comes from the default_page setting, or the watch tab when the "toWatch" extra is
 * set. Between onStart and onStop the activity listens for the local watch-list broadcast and asks
 * every attached WatchFragment to reload; broadcasts sent while it is stopped are missed.
 * Analytics start and stop reports are paired over the same two calls.
 */
package com.zalrolia.sgflight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrolia.sgflight.adapter.FragmentTabAdapter;
import com.zalrolia.sgflight.fragment.ArrivalFragment;
import com.zalrolia.sgflight.fragment.CargoArrivalFragment;
import com.zalrolia.sgflight.fragment.CargoDepartureFragment;
import com.zalrolia.sgflight.fragment.DepartureFragment;
import com.zalrolia.sgflight.fragment.WatchFragment;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Main screen: the arrival, departure, cargo and watch boards as tabs.
 */
public class SGFlight extends AppCompatActivity {

  // Position of the watch tab, opened by the "toWatch" extra.
  private static final int WATCH_PAGE = 4;

  private ViewPager viewPager;

  // The watch tab has no receiver of its own: a changed watch list reloads it from here.
  private final BroadcastReceiver flightUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      for (Fragment f : getSupportFragmentManager().getFragments()) {
        // Only attached watch fragments are reached, and reloadIfIdle decides whether a reload
        // runs.
        if (f instanceof WatchFragment) ((WatchFragment) f).reloadIfIdle();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // The order of the tabs is the page index: arrival 0, departure 1, cargo arrival 2, cargo
    // departure 3, watch 4. WATCH_PAGE and the default_page setting both rely on this order.
    FragmentTabAdapter adapter = new FragmentTabAdapter(this);
    adapter.addTab(getString(R.string.tab_arr), ArrivalFragment.class, null);
    adapter.addTab(getString(R.string.tab_dep), DepartureFragment.class, null);
    adapter.addTab(getString(R.string.tab_cargo_arr), CargoArrivalFragment.class, null);
    adapter.addTab(getString(R.string.tab_cargo_dep), CargoDepartureFragment.class, null);
    adapter.addTab(getString(R.string.tab_watch), WatchFragment.class, null);

    viewPager = (ViewPager) findViewById(R.id.pager);
    viewPager.setAdapter(adapter);
    ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

    // A recreated activity keeps the page the pager restored.
    if (savedInstanceState == null) {
      // The page is stored as text, so a value that isn't a whole number makes parseInt throw and
      // the activity fails to start.
      String page = getSharedPreferences("SGFPrefsFile", MODE_PRIVATE).getString("default_page", "0");
      viewPager.setCurrentItem(Integer.parseInt(page));
      // Checked after the default page is set, so the "toWatch" extra overrides it.
      showWatch(getIntent());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent means later getIntent() calls see this one instead of the launch
    // intent.
    setIntent(intent);
    showWatch(intent);
  }

  private void showWatch(Intent intent) {
    if (intent.getBooleanExtra("toWatch", false)) {
      viewPager.setCurrentItem(WATCH_PAGE);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    SGFlightApp app = (SGFlightApp) getApplication();
    // Makes sure the shared analytics tracker exists before the activity start is reported.
    app.getTracker();

    GoogleAnalytics.getInstance(/* context= */ this).reportActivityStart(this);
    LocalBroadcastManager.getInstance(this).registerReceiver(flightUpdateReceiver,
        new IntentFilter("com.zalrolia.sgflight.fragment.WatchFragment.FLIGHT_UPDATED"));
  }

  @Override
  public void onStop() {
    super.onStop();

    GoogleAnalytics.getInstance(/* context= */ this).reportActivityStop(this);
    // Paired with the registration in onStart, so the receiver is active only while the activity
    // is started.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(flightUpdateReceiver);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.menu_airline) {
      startActivity(new Intent(this, AirlineActivity.class));
    } else if (id == R.id.menu_atc) {
      startActivity(new Intent(this, ATCActivity.class));
    } else if (id == R.id.menu_radar) {
      startActivity(new Intent(this, RadarActivity.class));
    } else if (id == R.id.menu_setting) {
      startActivity(new Intent(this, SettingActivity.class));
    }
    return super.onOptionsItemSelected(item);
  }
}

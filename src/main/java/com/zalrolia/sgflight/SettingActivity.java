/*
 * Hosts one settings fragment in R.id.container, chosen by the intent's "page" extra, so each
 * settings page is this same activity opened with a different extra. Each pause signals the backup
 * manager, and analytics start and stop reports bracket the visible period.
 */
package com.zalrolia.sgflight;

import android.app.backup.BackupManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalrolia.sgflight.fragment.AdvanceSettingFragment;
import com.zalrolia.sgflight.fragment.NormalSettingFragment;
import com.zalrolia.sgflight.fragment.RadarSettingFragment;
import com.zalrolia.sgflight.fragment.SettingFragment;
import com.zalrolia.sgflight.fragment.WatchSettingFragment;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Settings screen. Without the "page" extra it shows the settings menu, whose entries open this
 * activity again with "page" set to normal, watch, advance or radar.
 */
public class SettingActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.setting);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // A recreated activity keeps the fragment the manager restored.
    if (savedInstanceState == null) {
      // A missing extra gives null, which every equals check below rejects, so the menu fragment
      // is shown.
      String page = getIntent().getStringExtra("page");
      Fragment fragment;
      // The literal comes first, so a null page cannot throw.
      if ("normal".equals(page)) {
        fragment = new NormalSettingFragment();
      } else if ("watch".equals(page)) {
        fragment = new WatchSettingFragment();
      } else if ("advance".equals(page)) {
        fragment = new AdvanceSettingFragment();
      } else if ("radar".equals(page)) {
        fragment = new RadarSettingFragment();
      } else {
        fragment = new SettingFragment();
      }
      // replace, not add, so the container holds exactly one settings fragment.
      getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    SGFlightApp app = (SGFlightApp) getApplication();
    // Makes sure the app's analytics tracker exists before the start is reported.
    app.getTracker();

    GoogleAnalytics.getInstance(/* context= */ this).reportActivityStart(this);
  }

  /** Leaving the screen asks Android to run util.BackupAgent for the settings that changed. */
  @Override
  protected void onPause() {
    super.onPause();

    // dataChanged only schedules a backup, and it runs on every pause, whether or not anything was
    // edited.
    new BackupManager(this).dataChanged();
  }

  @Override
  public void onStop() {
    super.onStop();

    GoogleAnalytics.getInstance(/* context= */ this).reportActivityStop(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up simply finishes, returning to whichever screen opened this one, including the settings
      // menu when a page was opened from it.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}

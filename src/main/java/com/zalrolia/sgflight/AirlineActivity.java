/*
 * Hosts the airline screen from its layout, with an Up button, a banner ad and analytics start and
 * stop reporting; it holds no data logic of its own.
 */
package com.zalrolia.sgflight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mopub.mobileads.MoPubView;

/**
 * Airline Activity
 *
 */
public class AirlineActivity extends AppCompatActivity {

  private MoPubView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.airline);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    adView = (MoPubView) findViewById(R.id.adview);
    // Ads are configured only for application IDs without "pro" and loaded only once the
    // application's started flag is set; otherwise the view is left unloaded.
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

    // Paired with reportActivityStop in onStop, so analytics records each visible period.
    GoogleAnalytics.getInstance(/* context= */ this).reportActivityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    GoogleAnalytics.getInstance(/* context= */ this).reportActivityStop(this);
  }

  @Override
  protected void onDestroy() {
    // adView is looked up in onCreate for every build, so it is destroyed here for pro builds too;
    // the null check covers a layout without that view.
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up only closes this screen, returning to whatever lies beneath it in the task.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}

/*
 * Shows a history screen for one aircraft. The screen is identified by flight, registration, date
 * and type, passed as string extras and exposed to other code through getters. The title gains the
 * registration when one is given. The screen also carries the same banner-ad, analytics and
 * Up-button handling as the other screens.
 */
package com.zalrolia.sgflight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mopub.mobileads.MoPubView;

public class HistoryActivity extends AppCompatActivity {

  private String flight;
  private String registration;
  private String date;
  private String type;

  private MoPubView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.history);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Any of these fields is null if the caller omitted that extra; only registration is checked
    // before use here.
    flight = getIntent().getStringExtra("flight");
    registration = getIntent().getStringExtra("reg");
    date = getIntent().getStringExtra("date");
    type = getIntent().getStringExtra("type");

    // A missing or empty registration keeps the default title; for example, reg "ABC" gives the
    // history label followed by " - ABC".
    if (registration != null && !registration.equals("")) {
      setTitle(getString(R.string.history) + " - " + registration);
    }

    adView = (MoPubView) findViewById(R.id.adview);
    // Ads are configured only for application IDs without "pro" and loaded only once the
    // application's started flag is set.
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
  protected void onDestroy() {
    // The null check covers a layout without the ad view; otherwise the ad is destroyed in every
    // build.
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // This ID represents the Home or Up button.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Returns the value captured in onCreate; it is null before onCreate runs or when the extra was
   * absent.
   */
  public String getFlight() {
    return flight;
  }

  public String getRegistration() {
    return registration;
  }

  public String getType() {
    return type;
  }

  public String getDate() {
    return date;
  }

}

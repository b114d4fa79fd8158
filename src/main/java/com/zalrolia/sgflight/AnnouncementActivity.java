/*
 * Shows an announcement text passed in the launching intent, with an Up button and analytics
 * reporting. When opened with the startFromNoti flag set, Up finishes this screen and also
 * launches the SGFlight activity.
 */
package com.zalrolia.sgflight;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Announcement Activity
 *
 */
public class AnnouncementActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.announce);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    TextView txt = (TextView) findViewById(R.id.text);
    // Reads the "announce" extra as a CharSequence; if the extra is absent, the text view shows
    // nothing.
    txt.setText(getIntent().getCharSequenceExtra("announce"));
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
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();

      // finish only marks the activity to close, so the extras can still be read. getBoolean
      // yields false for a missing key, so only an explicit true opens SGFlight.
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        Boolean start = extras.getBoolean("startFromNoti");
        if (start) {
          Intent i = new Intent(this, SGFlight.class);
          startActivity(i);
        }
      }
    }
    return super.onOptionsItemSelected(item);
  }

}

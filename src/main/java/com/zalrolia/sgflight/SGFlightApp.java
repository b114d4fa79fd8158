/*
 * Process-wide state for every screen. On creation it registers two notification channels on
 * Android O and later, then sets started. It builds one analytics tracker on demand and holds the
 * board tabs' search state in plain fields.
 */
package com.zalrolia.sgflight;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Application of every screen: one analytics tracker, the started flag read before ad requests,
 * the search state the board tabs share, and the notification channels.
 */
public class SGFlightApp extends Application {

  /**
   * Set once the app has started; ad views load only after that.
   */
  public final AtomicBoolean started = new AtomicBoolean(false);

  private Tracker mTracker;

  // Whether a search is active, and its last text, kept across the board tabs.
  private boolean searchActive;
  /**
   * Null until a search text is first stored, so readers must allow for that.
   */
  private String searchQuery;

  @Override
  public void onCreate() {
    super.onCreate();

    // From Android O, notifications are shown only on channels that exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // IMPORTANCE_LOW shows service notices without sound, while the watch-list channel uses
      // IMPORTANCE_HIGH so its alerts make sound and can pop up.
      manager.createNotificationChannel(new NotificationChannel("SERVICE_CHANNEL",
          getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW));
      manager.createNotificationChannel(new NotificationChannel("WATCH_LIST_CHANNEL",
          getString(R.string.watch_list_channel), NotificationManager.IMPORTANCE_HIGH));
    }

    // Set last, after the channels exist, so a reader seeing true knows onCreate has finished.
    started.set(true);
  }

  /**
   * The tracker is made on first use and then reused.
   */
  synchronized public Tracker getTracker() {
    // Synchronized, so two threads calling at once cannot build two trackers.
    if (mTracker == null) {
      mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
    }
    return mTracker;
  }

  public boolean isSearchActive() {
    return searchActive;
  }

  public void setSearchActive(boolean searchActive) {
    this.searchActive = searchActive;
  }

  public String getSearchQuery() {
    return searchQuery;
  }

  public void setSearchQuery(String searchQuery) {
    this.searchQuery = searchQuery;
  }
}

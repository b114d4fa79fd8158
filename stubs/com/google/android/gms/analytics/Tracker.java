// Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker): hits are dropped, nothing leaves the app.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	Tracker() {
	}

	public void send(Map<String, String> params) {
	}
}

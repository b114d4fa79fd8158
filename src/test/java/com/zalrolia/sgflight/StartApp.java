/*
 * Launches the main activity on its default board, prints each row's texts and draws the whole
 * window into a 1080 × 1920 bitmap saved as PNG, waiting first for a visible list fragment that
 * has rows.
 */
package com.zalrolia.sgflight;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: Robolectric, the app's host here, creates SGFlightApp and launches SGFlight against the
 * server replacement from stubs/, waits for the first board, prints the rows it shows and saves a
 * screenshot of a 1080 x 1920 phone screen to target/sgflight.png. Not part of the suite; run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement at " + StubServer.start());
		final SGFlight activity = Robolectric.buildActivity(SGFlight.class).setup().get();
		// A one-element array lets the lambda hand the adapter out, since a lambda can only
		// capture effectively final locals.
		final ListAdapter[] rows = new ListAdapter[1];
		// The wait's result is ignored: if no rows arrive within 10 s, the row count prints as 0
		// and the screenshot is still taken.
		TestSupport.waitUntil(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				// The pager keeps neighbouring pages alive with their menus hidden, so menu
				// visibility and a created view single out the page on screen.
				if (f instanceof ListFragment && f.isMenuVisible() && f.getView() != null) {
					rows[0] = ((ListFragment) f).getListAdapter();
				}
			}
			return rows[0] != null && !rows[0].isEmpty();
		});
		System.out.println(activity.getTitle() + ": " + (rows[0] == null ? 0 : rows[0].getCount()) + " rows");
		for (int i = 0; rows[0] != null && i < rows[0].getCount(); i++) {
			System.out.println(TestSupport.texts(rows[0].getView(i, null, null)).trim());
		}
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly the bitmap's size makes the view tree fill every
		// pixel it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The target directory must already exist; try-with-resources closes the file even if
		// compress throws.
		try (FileOutputStream out = new FileOutputStream("target/sgflight.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/sgflight.png");
	}
}

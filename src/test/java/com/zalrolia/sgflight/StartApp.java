package com.zalrolia.sgflight;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: Robolectric, the app's host here, creates SGFlightApp and launches SGFlight against the
 * server replacement from stubs/, waits for the first board, prints the rows it shows and saves a
 * screenshot to target/sgflight.png. Not part of the suite; run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement at " + StubServer.start());
		SGFlight activity = Robolectric.buildActivity(SGFlight.class).setup().get();
		ListAdapter rows = null;
		for (int i = 0; i < 200 && (rows == null || rows.isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f instanceof ListFragment && f.isMenuVisible() && f.getView() != null) {
					rows = ((ListFragment) f).getListAdapter();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(activity.getTitle() + ": " + (rows == null ? 0 : rows.getCount()) + " rows");
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			System.out.println(texts(rows.getView(i, null, null)).trim());
		}
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/sgflight.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/sgflight.png");
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return view.getVisibility() == View.VISIBLE && text.length() > 0 ? text.toString().replace('\n', ' ') + " | " : "";
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			line.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
		}
		return line.toString();
	}
}

/*
 * Shared static helpers: waitUntil alternates idling the main looper with real sleeps, so results
 * that background threads post to the looper get delivered, and texts walks a view tree
 * depth-first, joining what its TextViews display.
 */
package com.zalrolia.sgflight;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

/** What the tests share: waiting for the loaders' threads, and reading what a view shows. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper, letting background loads finish, until the condition holds (10 s at most). */
	public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		// 200 tries with a 50 ms sleep each make at most 10 s of sleeping, plus the time the idles
		// take.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			// Idling the looper doesn't move other threads forward, so a real sleep gives
			// background loads wall-clock time to finish.
			Thread.sleep(50);
		}
		return false;
	}

	/** The visible texts of a view and its children, each followed by " | ". */
	public static String texts(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Only the TextView's own visibility is checked, so text inside a hidden parent still
			// counts; empty text adds nothing, and newlines become spaces so one row reads as one
			// line.
			return view.getVisibility() == View.VISIBLE && text.length() > 0 ? text.toString().replace('\n', ' ') + " | " : "";
		}
		StringBuilder line = new StringBuilder();
		// Children are read in order, so TextViews "A" and "B" give "A | B | "; a view that is
		// neither a TextView nor a group adds nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			line.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return line.toString();
	}
}

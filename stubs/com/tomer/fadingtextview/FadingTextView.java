// Replacement for com.tomer.fadingtextview.FadingTextView (FadingTextView library, served by no registry here):
// a TextView that shows the texts given to setTexts in turn, one every DEFAULT_TIME_OUT milliseconds.
package com.tomer.fadingtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadingTextView extends TextView {
	public static final int DEFAULT_TIME_OUT = 15000;

	private String[] texts = new String[0];
	private int position;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			position = (position + 1) % texts.length;
			// Swaps the text with no fade, which the library animates.
			setText(texts[position]);
			postDelayed(this, DEFAULT_TIME_OUT);
		}
	};

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTexts(String[] texts) {
		removeCallbacks(next);
		this.texts = texts;
		position = 0;
		setText(texts.length > 0 ? texts[0] : "");
		if (texts.length > 1) {
			postDelayed(next, DEFAULT_TIME_OUT);
		}
	}
}

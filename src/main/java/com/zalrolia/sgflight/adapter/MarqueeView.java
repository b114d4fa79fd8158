/*
 * Text view whose marquee scrolling is not stopped by loss of focus. It ignores focus-lost events
 * for the view and its window, and it claims to be focused at all times.
 */
package com.zalrolia.sgflight.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("unused")
public class MarqueeView extends TextView {

    public MarqueeView(Context context) {
        super(context);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only gaining focus reaches TextView, so the view never processes losing it.
     */
    @Override public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        if(focused)
            super.onWindowFocusChanged(focused);
    }

    // Always report focus so the marquee keeps scrolling
    @Override public boolean isFocused() {
        return true;
    }
}

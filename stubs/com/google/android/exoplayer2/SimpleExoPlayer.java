// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.SimpleExoPlayer): an audio renderer that plays nothing. Once prepared, each
// change of playWhenReady reports STATE_READY to the listeners on the main looper; release stops it.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<EventListener> listeners = new ArrayList<EventListener>();
	private boolean prepared;
	private boolean playWhenReady;

	SimpleExoPlayer() {
	}

	@Override
	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void prepare(MediaSource mediaSource) {
		prepared = true;
		if (playWhenReady) {
			reportReady();
		}
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		// Reports even when the value is unchanged; ExoPlayer reports only changes.
		this.playWhenReady = playWhenReady;
		if (prepared) {
			reportReady();
		}
	}

	@Override
	public void release() {
		prepared = false;
		listeners.clear();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * No STATE_BUFFERING comes before STATE_READY, unlike ExoPlayer, which buffers media first.
	 */
	private void reportReady() {
		final boolean play = playWhenReady;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (EventListener listener : new ArrayList<EventListener>(listeners)) {
					listener.onPlayerStateChanged(play, STATE_READY);
				}
			}
		});
	}
}

// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.source.ExtractorMediaSource): loads nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ExtractorMediaSource implements MediaSource {
	public interface EventListener {
	}

	/**
	 * All arguments are ignored; ExoPlayer's source would load the uri.
	 */
	public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
			DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
	}
}

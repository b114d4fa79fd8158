// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.upstream.DefaultDataSourceFactory).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
	/**
	 * Keeps nothing, while the real factory wraps the HTTP factory and adds file, asset and
	 * content sources.
	 */
	public DefaultDataSourceFactory(Context context, TransferListener listener,
			DefaultHttpDataSourceFactory baseDataSourceFactory) {
	}
}

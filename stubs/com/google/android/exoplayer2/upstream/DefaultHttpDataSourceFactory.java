// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory): opens no connection.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory {
	/**
	 * Every argument is dropped, so no timeouts or redirects apply.
	 */
	public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
			int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
	}
}

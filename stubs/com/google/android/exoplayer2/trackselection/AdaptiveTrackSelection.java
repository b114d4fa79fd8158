// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
	public static final class Factory {
		/**
		 * Ignores the meter, which the real Factory keeps for choosing bitrates.
		 */
		public Factory(DefaultBandwidthMeter bandwidthMeter) {
		}
	}
}

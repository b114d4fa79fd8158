// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.trackselection.DefaultTrackSelector).
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
	/**
	 * Drops the factory, which the real selector uses for adaptive choices.
	 */
	public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
	}
}

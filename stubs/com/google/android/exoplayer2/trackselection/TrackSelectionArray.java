// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.trackselection.TrackSelectionArray): only named by the listener.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}

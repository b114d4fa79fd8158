// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.source.TrackGroupArray): only named by the listener.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}

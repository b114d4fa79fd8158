// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.PlaybackParameters): only named by the listener.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}

// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.Timeline): only named by the listener.
package com.google.android.exoplayer2;

public abstract class Timeline {
}

// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.upstream.TransferListener): only named by the data source factories.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}

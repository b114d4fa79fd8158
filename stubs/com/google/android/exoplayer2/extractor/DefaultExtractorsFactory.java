// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.extractor.DefaultExtractorsFactory).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}

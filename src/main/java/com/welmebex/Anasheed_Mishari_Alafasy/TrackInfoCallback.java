package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Hears, on the main thread, the tags an AssetInfoTask or a RemoteInfoTask read.
 */
public interface TrackInfoCallback {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}

package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * What the episode list reads from the audio cache for each row, by the episode's URI.
 * AudioCacheService implements it; the screens pass null to detach it.
 */
public interface AdapterDataSource {
    /** The saved playback position in milliseconds. */
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}

package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Told by an AudioCacheMap each time an item's state is set.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}

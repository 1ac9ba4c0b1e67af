package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;

/**
 * One entry of the audio cache index (AudioCacheMap), keyed there by the episode's URI. fileName
 * is the bare name of the downloaded file in the cache folder; kept says the file is on disk;
 * progress is the saved playback position in milliseconds; path is where the item points while
 * it is queued.
 */
public class CacheItem {
    /** The cache and play state of an episode, as the screens show it. */
    public static enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The text the screens show for this state. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public String fileName = "";
    public boolean kept;
    public CacheState state = CacheState.NONE;
    public int progress;
    public String path = "";

    /** The item of a key the index does not hold: nothing kept, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

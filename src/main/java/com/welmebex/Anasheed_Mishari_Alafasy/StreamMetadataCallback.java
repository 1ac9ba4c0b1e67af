package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Hears how a Downloader's fetch of a live stream's status page went, on the main thread.
 */
public interface StreamMetadataCallback {
    /** The figures, or null when the fetch failed (onError has told why). */
    void onResult(StreamMetadata metadata);

    /**
     * The fetch failed. url is the stream's URL as the task was given it. code is -1 when the
     * server gave no usable answer (no connection, or a status other than 200), -2 when it took
     * too long, and -3 when its answer is not a status line. -1 and -3 say that asking this
     * stream again is no use.
     */
    void onError(String url, int code);
}

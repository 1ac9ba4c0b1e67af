package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Callback that shows the stream status of an item, or remembers the stream on error.
 */
final class Podcast28107AudioCallback implements StreamMetadataCallback {
    final AudioItem item;
    final Podcast28107 podcast;

    Podcast28107AudioCallback(Podcast28107 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        podcast.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // -1 and -3 keep the stream in lastBadHtml, so it is not asked again.
        if (i == -1 || i == -3)
        {
            podcast.lastBadHtml = s;
        }
    }
}

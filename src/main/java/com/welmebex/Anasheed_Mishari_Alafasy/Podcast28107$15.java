package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Callback that shows the stream status of an item, or remembers the stream on error.
 */
final class Podcast28107$15 implements StreamMetadataCallback {
    final AudioItem item;
    final Podcast28107 this$0;

    Podcast28107$15(Podcast28107 podcast, AudioItem item)
    {
        this$0 = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result)
    {
        this$0.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // -1 and -3 keep the stream in lastBadHtml, so it is not asked again.
        if (i == -1 || i == -3)
        {
            this$0.lastBadHtml = s;
        }
    }
}

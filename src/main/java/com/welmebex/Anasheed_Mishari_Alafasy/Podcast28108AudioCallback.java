package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Callback that shows the track info of an item, or remembers the response on error.
 */
final class Podcast28108AudioCallback implements StreamMetadataCallback {
    final AudioItem item;
    final Podcast28108 podcast;

    Podcast28108AudioCallback(Podcast28108 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata audioresult)
    {
        // The result and the item both go to showTrackInfo.
        podcast.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // -1 and -3 keep the response text in lastBadHtml. -2 and any other code are ignored.
        switch (i)
        {
        case -1: 
        case -3: 
            podcast.lastBadHtml = s;
            break;
        case -2: 
            break;
        }
    }
}

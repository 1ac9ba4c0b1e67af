/*
 * Passes the result of a stream-metadata lookup for one AudioItem to Podcast28117: a result is
 * shown through showTrackInfo, and an error string is kept in lastBadHtml only for codes -3 and
 * -1.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28117TrackAudioCallback implements StreamMetadataCallback {
    final Podcast28117 podcast;
    final AudioItem item;


    Podcast28117TrackAudioCallback(Podcast28117 podcast28117, AudioItem audioItem) {
        this.podcast = podcast28117;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata audioResult) {
        this.podcast.showTrackInfo(this.item, audioResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Other error codes are ignored.
        if (i == -3 || i == -1) {
            this.podcast.lastBadHtml = str;
        }
    }
}

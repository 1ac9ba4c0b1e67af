/*
 * Passes a stream metadata result for one audio item to its owner's showTrackInfo, and on error
 * keeps the returned HTML on the owner only for status -3 or -1.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class TrackAudioCallback implements StreamMetadataCallback {
    final AudioItem item;
    final Podcast28114 owner;
    
    TrackAudioCallback(Podcast28114 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackAudioUrlOrShoutcastFallback) {
        owner.showTrackInfo(item, trackAudioUrlOrShoutcastFallback);
    }

    @Override
    public final void onError(String html, int status) {
        if ((status == -3) || (status == -1)) {
            owner.lastBadHtml = html;
        }
    }

}

/*
 * Passes a stream metadata result for the stored item to the activity's showTrackInfo. Errors with
 * any status other than -3 or -1 have no effect.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28111AudioCallback implements StreamMetadataCallback {
    @Override
    public final void onResult(StreamMetadata ar) {
        activity.showTrackInfo(item, ar);
    }

    @Override
    public final void onError(String html, int status) {
        // Keep the returned text for status codes -3 and -1
        if (status == -3 ||
                status == -1)
            activity.lastBadHtml = html;
    }

    final Podcast28111 activity;
    final AudioItem item;

    Podcast28111AudioCallback(Podcast28111 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

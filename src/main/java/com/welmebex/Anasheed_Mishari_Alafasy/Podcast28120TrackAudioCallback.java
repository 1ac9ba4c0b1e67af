/*
 * Forwards a successful stream-metadata result together with its item to
 * owner.showTrackInfoDialog, and on error stores the returned code in owner.lastBadHtml.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

// Callbacks --------------------------------------------------------------------------------------
    // Update activity after querying track audio
    final class Podcast28120TrackAudioCallback
        implements StreamMetadataCallback {
        final AudioItem item;
        final Podcast28120 owner;

        Podcast28120TrackAudioCallback(Podcast28120 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(StreamMetadata result) {
            owner.showTrackInfoDialog(item, result);
        }

        @Override
        public final void onError(String code, int status) {
            // Only statuses -3 and -1 record the code; any other status is ignored and leaves
            // lastBadHtml as it was.
            switch (status) {
                case -3:
                    owner.lastBadHtml = code;
                    break;
                case -1:
                    owner.lastBadHtml = code;
            }
        }
    }

/*
 * Fills the owner's track-info fields from the item and the looked-up TrackInfo, clears the
 * pending task and item references, and shows dialog 2 after removing dialog 3.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

    final class Podcast28120TrackInfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final Podcast28120 owner;

        Podcast28120TrackInfoCallback(Podcast28120 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);

            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            // A null result still shows the dialog; artist, album and year fall back to empty
            // strings, so only the item's title and description appear.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;
            owner.trackInfoItem = null;
            owner.showDialog(2);
        }
    }

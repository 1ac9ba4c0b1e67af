/*
 * Fills the Podcast28117 track-info fields for one AudioItem once a TrackInfo lookup returns. It
 * then shows dialog 2, after removing dialog 3 and clearing currentTask and pendingTrackItem.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28117TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast28117 podcast;
    final AudioItem item;


    Podcast28117TrackInfoLoadedCallback(Podcast28117 podcast28117, AudioItem audioItem) {
        this.podcast = podcast28117;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        this.podcast.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank; the title
        // and description always come from the item.
        if (trackInfo != null) {
            this.podcast.infoArtist = trackInfo.artist;
            this.podcast.infoAlbum = trackInfo.album;
            this.podcast.infoYear = trackInfo.year;
        } else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoYear = "";
        }
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;
        // The fields are set first, and the dialog opens scrolled to the top.
        this.podcast.infoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrackItem = null;
        this.podcast.showDialog(2);
    }
}

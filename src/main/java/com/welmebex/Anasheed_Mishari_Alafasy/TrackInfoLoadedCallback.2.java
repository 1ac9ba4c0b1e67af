package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Fills the info fields from the loaded track info, blank when it is null, then removes dialog 3
 * and shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast28117 podcast;
    final AudioItem item;


    TrackInfoLoadedCallback(Podcast28117 podcast28117, AudioItem audioItem) {
        this.podcast = podcast28117;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.hideRefreshProgress();
        this.podcast.infoTitle = this.item.title;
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
        // The fields are set first so the view is refreshed with this item's values.
        this.podcast.updateTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareInfoDialog();
        this.podcast.showDialog(2);
    }
}

/*
 * Opens dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and the shoutcast field empty; the resulting state matches
 * Podcast28117TrackInfoLoadedCallback given a null TrackInfo.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class TrackInfoEmptyRunnable implements Runnable {
    final Podcast28117 podcast;
    final AudioItem item;


    TrackInfoEmptyRunnable(Podcast28117 podcast28117, AudioItem audioItem) {
        this.podcast = podcast28117;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        this.podcast.pendingTrackItem = null;
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;
        this.podcast.infoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Shows the track info dialog for an item without extra track details.
 */
final class Podcast28108ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Podcast28108 podcast;

    Podcast28108ShowTrackInfoTask(Podcast28108 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTaskRef = null;
        // Unlike Podcast28108TrackInfoCallback, the pending track is cleared before the fields are filled.
        podcast.pendingTrack = null;
        // Only the title and description come from the item. Every other field is left empty.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

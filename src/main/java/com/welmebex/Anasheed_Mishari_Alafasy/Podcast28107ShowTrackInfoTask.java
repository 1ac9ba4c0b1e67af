package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Shows the track info dialog for an item without extra track details.
 */
final class Podcast28107ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Podcast28107 podcast;

    Podcast28107ShowTrackInfoTask(Podcast28107 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingAudioItem = null;
        // Only the title and description come from the item.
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

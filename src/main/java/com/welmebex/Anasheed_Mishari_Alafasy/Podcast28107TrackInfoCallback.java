/*
 * Receives track details for one item, clears the pending task and item, fills the activity's
 * track info fields from the item and the result, then shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Callback that fills in the track info of an item and shows the track info dialog.
 */
final class Podcast28107TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast28107 podcast;

    Podcast28107TrackInfoCallback(Podcast28107 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingAudioItem = null;
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        // Title and description always come from the item.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Reset before showDialog(2), so each new item opens scrolled to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

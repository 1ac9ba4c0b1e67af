package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Callback that fills in the track info of an item and shows the track info dialog.
 */
final class Podcast28108TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast28108 podcast;

    Podcast28108TrackInfoCallback(Podcast28108 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are reset. Dialog 2 is shown only after the scroll
        // position is reset.
        podcast.removeDialog(3);
        podcast.trackInfoTaskRef = null;
        podcast.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year left empty.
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
        // Shoutcast info is always empty for an item's track info.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrack = null;
        podcast.showDialog(2);
    }
}

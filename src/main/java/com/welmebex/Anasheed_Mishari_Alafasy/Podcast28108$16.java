package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Callback that fills in the track info of an item and shows the track info dialog.
 */
final class Podcast28108$16 implements TrackInfoCallback {
    final AudioItem item;
    final Podcast28108 this$0;

    Podcast28108$16(Podcast28108 podcast, AudioItem item)
    {
        this$0 = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are reset. Dialog 2 is shown only after the scroll
        // position is reset.
        this$0.removeDialog(3);
        this$0.trackInfoTaskRef = null;
        this$0.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year left empty.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast info is always empty for an item's track info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
}

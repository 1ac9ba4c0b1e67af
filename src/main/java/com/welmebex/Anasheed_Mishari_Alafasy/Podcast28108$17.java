package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Shows the track info dialog for an item without extra track details.
 */
final class Podcast28108$17 implements Runnable {
    final AudioItem item;
    final Podcast28108 this$0;

    Podcast28108$17(Podcast28108 podcast, AudioItem item)
    {
        this$0 = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTaskRef = null;
        // Unlike Podcast28108$16, the pending track is cleared before the fields are filled.
        this$0.pendingTrack = null;
        // Only the title and description come from the item. Every other field is left empty.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

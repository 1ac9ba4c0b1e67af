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
        this$0.resetTrackInfo();
        // Unlike Podcast28108$16, updateTrackInfoViews runs before the fields are filled. Only
        // refreshTrackInfoViews sees the new values.
        this$0.updateTrackInfoViews();
        // Only the title and description come from the item. Every other field is left empty.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

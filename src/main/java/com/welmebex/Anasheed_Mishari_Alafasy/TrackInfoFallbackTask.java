package com.welmebex.Anasheed_Mishari_Alafasy;

final class TrackInfoFallbackTask implements Runnable {
    final AudioItem item;
    final Podcast28114 owner;
    
    TrackInfoFallbackTask(Podcast28114 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        // Unlike TrackInfoLoadedCallback, this clears the pending item before the fields are filled.
        // Only title and description come from the item.
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}

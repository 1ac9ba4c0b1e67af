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
        owner.clearTrackInfo();
        // Unlike TrackInfoLoadedCallback, this updates the view before the fields are filled. Only
        // title and description come from the item.
        owner.updateAudioInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}

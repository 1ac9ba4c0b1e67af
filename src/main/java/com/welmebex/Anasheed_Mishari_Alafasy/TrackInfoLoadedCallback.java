/*
 * Fills the owner's track-info fields for one audio item once track info arrives, then opens
 * dialog 2 to show them. The title and description always come from the item, not from the fetched
 * info.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast28114 owner;
    
    TrackInfoLoadedCallback(Podcast28114 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after every field is filled and the
        // pending item is cleared.
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank instead of failing; the Shoutcast
        // field is blank in either case.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        owner.pendingInfoItem = null;
        
        owner.showDialog(2);
    }

}

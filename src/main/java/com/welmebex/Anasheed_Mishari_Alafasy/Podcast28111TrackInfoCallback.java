/*
 * Takes a track info result for one item and fills the activity's track info fields. It clears
 * pendingLoadTask first and pendingItem last, then shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28111TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        activity.removeDialog(3);
        activity.pendingLoadTask = null;
        activity.trackInfoTitle = item.title;
        // With a null result the dialog still opens, and artist, album and year become empty
        // strings rather than keeping an earlier item's values.
        if (ti != null) {
            activity.trackInfoArtist   = ti.artist;
            activity.trackInfoAlbum    = ti.album;
            activity.trackInfoYear     = ti.year;
        } else {
            activity.trackInfoArtist   = "";
            activity.trackInfoAlbum    = "";
            activity.trackInfoYear     = "";
        }
        activity.trackInfoShoutcast    = "";
        activity.trackInfoDescription  = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo  = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    final Podcast28111 activity;
    final AudioItem item;

    Podcast28111TrackInfoCallback(Podcast28111 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

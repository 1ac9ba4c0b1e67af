/*
 * Runnable that opens dialog 2 for one item with only its title and description, after removing
 * dialog 3 and the pending task and item.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28111ShowTrackInfoTask implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingLoadTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle        = item.title;
        activity.trackInfoArtist       = "";
        activity.trackInfoAlbum        = "";
        activity.trackInfoYear         = "";
        activity.trackInfoShoutcast    = "";
        activity.trackInfoDescription  = item.description;
        // Reset before showDialog(2), so the dialog opens at the top rather than where the last
        // item was left.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo  = true;
        activity.showDialog(2);
    }

    final Podcast28111 activity;
    final AudioItem item;

    Podcast28111ShowTrackInfoTask(Podcast28111 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

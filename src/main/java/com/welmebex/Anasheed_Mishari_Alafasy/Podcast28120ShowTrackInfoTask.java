/*
 * Shows the owner's track-info dialog using only the item's own title and description, with
 * artist, album, year and shoutcast set to empty strings, after removing dialog 3 and clearing the
 * pending task and item references.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

    final class Podcast28120ShowTrackInfoTask implements Runnable {
        final AudioItem item;
        final Podcast28120 owner;

        Podcast28120ShowTrackInfoTask(Podcast28120 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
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

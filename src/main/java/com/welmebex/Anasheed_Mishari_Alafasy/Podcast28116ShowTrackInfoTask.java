/*
 * A runnable that shows dialog 2 for one audio item using only its title and description, after
 * closing dialog 3 and clearing the owner's pending task and item.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28116ShowTrackInfoTask implements Runnable {
	final Podcast28116 owner;
	final AudioItem item;

	Podcast28116ShowTrackInfoTask(Podcast28116 podcast, AudioItem audioitem) {
		owner = podcast;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// No fetched info is available on this path, so artist, album, year and shoutcast are
		// blanked and the scroll is reset, leaving nothing from an earlier track.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

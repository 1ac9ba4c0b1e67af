/*
 * Fills Podcast28112's track info fields from the item's title and description alone, blanking the
 * others. It then clears both pending references, swaps dialog 3 for dialog 2 and opens it at the
 * top.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28112ShowTrackInfoTask implements Runnable {
	final Podcast28112 podcast;
	final AudioItem item;

	Podcast28112ShowTrackInfoTask(Podcast28112 podcast2, AudioItem audioItem) {
		podcast = podcast2;
		item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Resetting the scroll keeps the dialog from opening at the previous item's position.
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}

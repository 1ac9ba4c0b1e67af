/*
 * Fills Podcast28121's info fields from the AudioItem, with empty tags and scroll reset, then
 * removes dialog 3 and shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28121ShowTrackInfoTask
		implements
			Runnable {
	final Podcast28121 podcast;
	final AudioItem item;
	
	Podcast28121ShowTrackInfoTask(Podcast28121 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		// No fetch remains, so pendingTask and pendingItem are both cleared.
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.infoTitle = item.title;
		// Empty strings stand for the tags this path has no source for.
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}

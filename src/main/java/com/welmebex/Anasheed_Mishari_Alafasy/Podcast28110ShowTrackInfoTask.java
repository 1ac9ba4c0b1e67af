/*
 * Runnable that shows dialog 2 for one item using only its title and description, after removing
 * dialog 3 and clearing metadataTask and gettingTrackInfo.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28110ShowTrackInfoTask implements Runnable {
	final Podcast28110 podcast;
	final AudioItem item;

	Podcast28110ShowTrackInfoTask(Podcast28110 podcast28110, AudioItem audioitem) {
		this.podcast = podcast28110;
		item = audioitem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.metadataTask = null;
		podcast.gettingTrackInfo = null;
		podcast.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked, so values from an earlier item do not
		// show.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}

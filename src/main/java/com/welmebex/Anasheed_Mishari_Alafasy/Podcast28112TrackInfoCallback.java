/*
 * Receives one item's TrackInfo and fills Podcast28112's track info fields, taking the title and
 * description from the item. Artist, album and year come from the result, or are blank when it is
 * null.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28112TrackInfoCallback implements TrackInfoCallback {
	final Podcast28112 podcast;
	final AudioItem item;

	Podcast28112TrackInfoCallback(Podcast28112 podcast2, AudioItem audioItem) {
		podcast = podcast2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks these so the previous track's values do not show.
			Podcast28112 podcast2 = podcast;
			podcast2.trackInfoArtist = "";
			podcast2.trackInfoAlbum = "";
			podcast2.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoShowing = true;
		// The pending item is cleared only after every field is set, just before dialog 2 opens.
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}

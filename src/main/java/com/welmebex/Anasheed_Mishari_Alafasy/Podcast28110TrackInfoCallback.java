/*
 * Handles a track info result for one item. It removes dialog 3, clears metadataTask, copies
 * artist, album and year when the result is non-null, and shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28110TrackInfoCallback implements TrackInfoCallback {
	final Podcast28110 podcast;
	final AudioItem item;

	Podcast28110TrackInfoCallback(Podcast28110 podcast28110, AudioItem audioitem) {
		this.podcast = podcast28110;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		podcast.removeDialog(3);
		podcast.metadataTask = null;
		podcast.trackInfoTitle = item.title;
		if (trackinfo != null) {
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// gettingTrackInfo is cleared only after every field is set, just before the dialog is
		// shown.
		podcast.gettingTrackInfo = null;
		podcast.showDialog(2);
	}
}

/*
 * Stores the tags read for one AudioItem, with its title and description, in Podcast28121's info
 * fields, then shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28121TrackInfoCallback
		implements
			TrackInfoCallback {
	final Podcast28121 podcast;
	final AudioItem item;
	
	Podcast28121TrackInfoCallback(Podcast28121 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo details) {
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.infoTitle = item.title;
		
		// A null details means the file could not be read, so the tags become empty strings. A
		// non-null details can still hold null tags.
		if (details != null) {
			podcast.infoArtist = details.artist;
			podcast.infoAlbum = details.album;
			podcast.infoYear = details.year;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		// pendingItem is cleared only after every field is set.
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}

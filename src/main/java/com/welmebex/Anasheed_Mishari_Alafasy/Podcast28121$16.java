package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28121$16
		implements
			TrackDetailsListener {
	final Podcast28121 podcast;
	final AudioItem item;
	
	Podcast28121$16(Podcast28121 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails details) {
		podcast.removeDialog(3);
		podcast.hideRefreshing();
		podcast.infoTitle = item.title;
		
		// With no details, the fields are blanked so the previous track's artist, album and year
		// do not show.
		if (details != null) {
			podcast.infoArtist = details.artist;
			podcast.infoAlbum = details.album;
			podcast.infoYear = details.year;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		
		// Always cleared, because a stored track has no stream data.
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.updateInfoText();
		podcast.showingTrackInfo = true;
		podcast.prepareInfoDialog();
		podcast.showDialog(2);
	}
}

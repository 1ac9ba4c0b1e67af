package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28119$16 implements TrackInfoCallback {
	final Podcast28119 podcast;
	final AudioItem item;
	
	Podcast28119$16( Podcast28119 podcast,
	                 AudioItem item ) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo info ) {
		// Dialog 3 is removed before dialog 2 is shown. Null info blanks artist, album and year so
		// that no earlier track's values remain.
		podcast.removeDialog( 3 );
		Podcast28119.access$4700( podcast );
		podcast.infoTitle = item.title;
		if ( info != null ) {
			podcast.infoArtist = info.artist;
			podcast.infoAlbum = info.album;
			podcast.infoYear = info.year;
		}
		else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		
		podcast.infoComment = "";
		podcast.infoLocation = item.location;
		Podcast28119.access$4500( podcast );
		podcast.showingTrackInfo = true;
		Podcast28119.access$4900( podcast );
		podcast.showDialog( 2 );
	}
}

package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Same fields as the track-info callback, but with no tag data: artist, album, year and comment
 * are always blank.
 */
final class Podcast28119$17 implements Runnable {
	final Podcast28119 podcast;
	final AudioItem item;
	
	Podcast28119$17( Podcast28119 podcast,
	                 AudioItem item ) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog( 3 );
		Podcast28119.access$4700( podcast );
		Podcast28119.access$4900( podcast );
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoComment = "";
		podcast.infoLocation = item.location;
		Podcast28119.access$4500( podcast );
		podcast.showingTrackInfo = true;
		podcast.showDialog( 2 );
	}
}

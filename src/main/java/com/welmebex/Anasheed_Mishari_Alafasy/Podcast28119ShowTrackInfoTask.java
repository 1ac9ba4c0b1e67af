/*
 * Fills Podcast28119's track-info fields from the AudioItem with empty tags, then removes dialog 3
 * and shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28119ShowTrackInfoTask implements Runnable {
	final Podcast28119 podcast;
	final AudioItem item;
	
	Podcast28119ShowTrackInfoTask( Podcast28119 podcast,
	                 AudioItem item ) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog( 3 );
		// The task and trackInfoItem are both cleared here, ahead of the fields, because no fetch
		// is left to wait for.
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		// Empty strings, not null, stand for the missing tags.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog( 2 );
	}
}

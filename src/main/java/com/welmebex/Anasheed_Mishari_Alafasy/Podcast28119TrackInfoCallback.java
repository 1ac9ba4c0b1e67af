/*
 * Loads the tags read for one AudioItem, with the item's title and description, into
 * Podcast28119's track-info fields, then shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28119TrackInfoCallback implements TrackInfoCallback {
	final Podcast28119 podcast;
	final AudioItem item;
	
	Podcast28119TrackInfoCallback( Podcast28119 podcast,
	                 AudioItem item ) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo info ) {
		podcast.removeDialog( 3 );
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		// A null info means the file could not be read, so the tags become empty strings. A
		// non-null info may still hold null tags.
		if ( info != null ) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// trackInfoItem is cleared after the fields and before showDialog(2).
		podcast.trackInfoItem = null;
		podcast.showDialog( 2 );
	}
}

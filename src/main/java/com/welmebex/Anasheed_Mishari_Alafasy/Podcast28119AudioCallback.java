/*
 * Passes a stream status fetch for one AudioItem to Podcast28119.showTrackInfo, which can receive
 * null, and keeps the reported string for some failures.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28119AudioCallback implements StreamMetadataCallback {
	final Podcast28119 podcast;
	final AudioItem item;
	
	Podcast28119AudioCallback( Podcast28119 podcast,
	                 AudioItem item ) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onResult( StreamMetadata result ) {
		podcast.showTrackInfo( item,result );
	}
	
	@Override
	public final void onError( String message,
	                            int status ) {
		// Statuses -3 and -1 share the store. Any other status, such as -2 for a timeout, is
		// ignored.
		switch ( status ) {
			case -3:
			case -1:
				podcast.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}

/*
 * Removes dialog 3 from Podcast28119 and shows a long toast with the unable_to_get_track_info
 * text, changing no fields.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28119TrackInfoErrorTask implements Runnable {
	final Podcast28119 podcast;
	
	Podcast28119TrackInfoErrorTask( Podcast28119 podcast ) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog( 3 );
		Toast.makeText( podcast,R.string.unable_to_get_track_info,Toast.LENGTH_LONG ).show();
	}
}

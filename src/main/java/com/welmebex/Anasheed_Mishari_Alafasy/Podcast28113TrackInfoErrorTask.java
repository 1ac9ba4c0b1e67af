/*
 * Removes dialog 3 from Podcast28113 and shows a long toast with the unable_to_get_track_info
 * text, leaving every track-info field untouched.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28113TrackInfoErrorTask implements Runnable {
	final Podcast28113 podcast;

	Podcast28113TrackInfoErrorTask(Podcast28113 podcast) {
            this.podcast = podcast;
            }
		
        @Override
	public final void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Removes dialog 3 from Podcast28121 and shows a long toast with the unable_to_get_track_info
 * text, leaving the info fields as they were.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28121TrackInfoErrorTask
		implements
			Runnable {
	final Podcast28121 podcast;
	
	Podcast28121TrackInfoErrorTask(Podcast28121 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

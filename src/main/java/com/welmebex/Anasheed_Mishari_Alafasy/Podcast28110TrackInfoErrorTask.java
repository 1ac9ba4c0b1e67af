/*
 * Removes dialog 3 from the owning Podcast28110, then shows the unable_to_get_track_info toast for
 * a long time, leaving every track info field unchanged.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28110TrackInfoErrorTask implements Runnable {
	final Podcast28110 podcast;

	Podcast28110TrackInfoErrorTask(Podcast28110 podcast282) {
		this.podcast = podcast282;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Shown after dialog 3 is removed.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

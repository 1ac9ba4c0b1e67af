/*
 * Removes dialog 3 from the owning Podcast28112, then shows a long unable_to_get_track_info toast.
 * No track info fields change.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28112TrackInfoErrorTask implements Runnable {
	final Podcast28112 podcast;

	Podcast28112TrackInfoErrorTask(Podcast28112 podcast2) {
		podcast = podcast2;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

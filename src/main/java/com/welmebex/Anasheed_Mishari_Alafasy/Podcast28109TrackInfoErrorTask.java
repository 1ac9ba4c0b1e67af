package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Podcast28109TrackInfoErrorTask implements Runnable {
	final Podcast28109 podcast;

	/**
	 * Only constructor.
	 * @param theThis The owning activity.
	 */
	Podcast28109TrackInfoErrorTask(final Podcast28109 theThis) {
		this.podcast = theThis;
	}

	@Override
	public final void run() {
		// Remove the progress dialog
		this.podcast.removeDialog(3);
		// The progress dialog is removed first, so it does not stay behind the message.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

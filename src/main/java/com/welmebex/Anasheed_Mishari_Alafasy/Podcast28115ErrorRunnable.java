/*
 * Removes dialog 3 on the podcast and shows the unable_to_get_track_info string as a long toast;
 * needs a podcast usable as a Context.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28115ErrorRunnable implements Runnable
{
	final Podcast28115 podcast;

	Podcast28115ErrorRunnable(Podcast28115 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

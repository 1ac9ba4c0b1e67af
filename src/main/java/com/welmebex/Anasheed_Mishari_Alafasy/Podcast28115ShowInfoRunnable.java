/*
 * Shows dialog 2 for an item using only its title and description. It first removes dialog 3,
 * clears the current task and pending item, blanks the other fields and resets scrolling.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28115ShowInfoRunnable implements Runnable
{
	final Podcast28115 podcast;
	final AudioItem item;

	Podcast28115ShowInfoRunnable(Podcast28115 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// All fields are set before showDialog so the dialog reads the fresh values.
		podcast.showDialog(2);
	}
}

/*
 * Fills the podcast's track info fields from a TrackInfo result plus the item's title and
 * description, then shows dialog 2. Beforehand it removes dialog 3 and clears the current task and
 * pending item, so no other lookup is left outstanding.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28115TrackInfoCallback implements TrackInfoCallback
{
	final Podcast28115 podcast;
	final AudioItem item;

	Podcast28115TrackInfoCallback(Podcast28115 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		podcast.removeDialog(3);
		podcast.currentTask = null;
		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year as empty strings
		// rather than null; the shoutcast field is always blanked.
		if (result != null)
		{
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingItem = null;
		podcast.showDialog(2);
	}
}

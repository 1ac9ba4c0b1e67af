package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Podcast28109ShowTrackInfoTask implements Runnable {
	final Podcast28109 podcast;
	final AudioItem item;

	/**
	 * Only constructor.
	 * @param theThis The owning activity.
	 * @param item The AudioItem whose info is to be displayed.
	 */
	Podcast28109ShowTrackInfoTask(final Podcast28109 theThis, final AudioItem item) {
		this.podcast = theThis;
		this.item = item;
	}

	/**
	 * This is the fallback when no track info lookup runs. Only the item's title and description
	 * fill the dialog.
	 */
	@Override
	public final void run() {
		// Remove the progress dialog
		this.podcast.removeDialog(3);
		// Clear old track info
		this.podcast.m_trackInfoTask = null;
		// Unlike the listener path, this clears the gathered item before the fields are set.
		this.podcast.m_gatheringTrackInfo = null;
		// Use the item's title and description only
		this.podcast.m_trackInfoTitle = this.item.title;
		this.podcast.m_trackInfoArtist = "";
		this.podcast.m_trackInfoAlbum = "";
		this.podcast.m_trackInfoYear = "";
		this.podcast.m_trackInfoShoutcast = "";
		this.podcast.m_trackInfoDescription = this.item.description;
		this.podcast.m_trackInfoScrollY = 0;
		// Show the dialog
		this.podcast.m_showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}

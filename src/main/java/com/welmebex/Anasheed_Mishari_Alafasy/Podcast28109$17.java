package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Podcast28109$17 implements Runnable {
	final Podcast28109 podcast;
	final AudioItem item;

	/**
	 * Only constructor.
	 * @param theThis The owning activity.
	 * @param item The AudioItem whose info is to be displayed.
	 */
	Podcast28109$17(final Podcast28109 theThis, final AudioItem item) {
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
		Podcast28109.clearTrackInfoState(this.podcast);
		// Unlike the listener path, this prepares the dialog before the fields are set.
		Podcast28109.prepareTrackInfoDialog(this.podcast);
		// Use the item's title and description only
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast28109.bindTrackInfoViews(this.podcast);
		// Show the dialog
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}

package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * The track info listener used by this view.
 */
final class Podcast28109$16 implements TrackInfoCallback {
	final Podcast28109 podcast;
	final AudioItem item;

	/**
	 * Only constructor.
	 * @param theThis The owning activity.
	 * @param item The current AudioItem.
	 */
	Podcast28109$16(final Podcast28109 theThis, final AudioItem item) {
		this.podcast = theThis;
		this.item = item;
	}

	/**
	 * The order matters. The old state is cleared before the new fields are set, and the views are
	 * bound before the dialog is shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove the progress dialog
		this.podcast.removeDialog(3);
		// Clear old track info
		Podcast28109.clearTrackInfoState(this.podcast);
		// Take the title from the item
		this.podcast.trackInfoTitle = this.item.title;
		// Copy the metadata
		if (trackInfo != null) {
			// Metadata comes only from trackInfo. The title and description always come from the
			// item.
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo still shows the dialog, with these fields blank rather than left
			// from an earlier track.
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// This is blanked on both paths.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// Copy the info to the views
		Podcast28109.bindTrackInfoViews(this.podcast);
		// Show the dialog
		this.podcast.showingTrackInfo = true;
		Podcast28109.prepareTrackInfoDialog(this.podcast);
		this.podcast.showDialog(2);
	}
}

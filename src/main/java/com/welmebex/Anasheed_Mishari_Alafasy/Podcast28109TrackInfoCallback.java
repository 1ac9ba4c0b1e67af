package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * The track info listener used by this view.
 */
final class Podcast28109TrackInfoCallback implements TrackInfoCallback {
	final Podcast28109 podcast;
	final AudioItem item;

	/**
	 * Only constructor.
	 * @param theThis The owning activity.
	 * @param item The current AudioItem.
	 */
	Podcast28109TrackInfoCallback(final Podcast28109 theThis, final AudioItem item) {
		this.podcast = theThis;
		this.item = item;
	}

	/**
	 * The order matters. The old state is cleared before the new fields are set, and the scroll
	 * position is reset before the dialog is shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove the progress dialog
		this.podcast.removeDialog(3);
		// Clear old track info
		this.podcast.m_trackInfoTask = null;
		// Take the title from the item
		this.podcast.m_trackInfoTitle = this.item.title;
		// Copy the metadata
		if (trackInfo != null) {
			// Metadata comes only from trackInfo. The title and description always come from the
			// item.
			this.podcast.m_trackInfoArtist = trackInfo.artist;
			this.podcast.m_trackInfoAlbum = trackInfo.album;
			this.podcast.m_trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo still shows the dialog, with these fields blank rather than left
			// from an earlier track.
			this.podcast.m_trackInfoArtist = "";
			this.podcast.m_trackInfoAlbum = "";
			this.podcast.m_trackInfoYear = "";
		}
		// This is blanked on both paths.
		this.podcast.m_trackInfoShoutcast = "";
		this.podcast.m_trackInfoDescription = this.item.description;
		// Open the dialog scrolled to the top
		this.podcast.m_trackInfoScrollY = 0;
		// Show the dialog
		this.podcast.m_showingTrackInfo = true;
		this.podcast.m_gatheringTrackInfo = null;
		this.podcast.showDialog(2);
	}
}

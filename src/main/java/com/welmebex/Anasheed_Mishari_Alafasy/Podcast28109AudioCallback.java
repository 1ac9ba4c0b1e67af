package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * The audio callback for an item of this view.
 */
final class Podcast28109AudioCallback implements StreamMetadataCallback {
	/**
	 * The activity whose m_lastBad7Html is updated and whose track info is prepared.
	 */
	final Podcast28109 podcast;

	final AudioItem item;

	/**
	 * Only constructor.
	 * @param theThis The owning activity.
	 * @param item The AudioItem.
	 */
	Podcast28109AudioCallback(final Podcast28109 theThis, final AudioItem item) {
		this.podcast = theThis;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata audioResult) {
		// The activity's prepareTrackInfo handles all work for a result.
		this.podcast.prepareTrackInfo(this.item, audioResult);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Only these two codes keep the HTML. Any other error code leaves m_lastBad7Html unchanged.
		if (responseCode == -3 || responseCode == -1) {
			// Remember the bad HTML
			this.podcast.m_lastBad7Html = html;
		}
	}
}

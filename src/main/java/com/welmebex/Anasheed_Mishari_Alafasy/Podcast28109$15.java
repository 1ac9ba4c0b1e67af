package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * The audio callback for an item of this view.
 */
final class Podcast28109$15 implements AudioCallbacks.AudioCallback {
	/**
	 * The activity whose lastBadHtml is updated and whose track info is prepared.
	 */
	final Podcast28109 podcast;

	final AudioItem item;

	/**
	 * Only constructor.
	 * @param theThis The owning activity.
	 * @param item The AudioItem.
	 */
	Podcast28109$15(final Podcast28109 theThis, final AudioItem item) {
		this.podcast = theThis;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult audioResult) {
		// The activity's prepareTrackInfo handles all work for a result.
		Podcast28109.prepareTrackInfo(this.podcast, this.item, audioResult);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Only these two codes keep the HTML. Any other error code leaves lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			// Remember the bad HTML
			this.podcast.lastBadHtml = html;
		}
	}
}

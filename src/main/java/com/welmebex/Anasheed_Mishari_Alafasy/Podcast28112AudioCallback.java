/*
 * Hands the result of a live stream status fetch for one AudioItem back to its Podcast28112
 * screen, through prepareTrackInfo, or records a failure.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28112AudioCallback implements StreamMetadataCallback {
	final Podcast28112 podcast;
	final AudioItem item;

	Podcast28112AudioCallback(Podcast28112 podcast2, AudioItem audioItem) {
		podcast = podcast2;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamMetadata audioResult) {
		podcast.prepareTrackInfo(item, audioResult);
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -1 and -3 are recorded. A -2 timeout leaves lastBadHtml as it was.
		if (error == -3 || error == -1) {
			podcast.lastBadHtml = html;
		}
	}
}

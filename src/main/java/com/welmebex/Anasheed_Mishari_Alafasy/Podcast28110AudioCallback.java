/*
 * Forwards a stream metadata result for one item to the activity's showTrackInfo. On error codes
 * -3 or -1 it stores the returned text in lastBadHtml, and other codes are ignored.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28110AudioCallback implements StreamMetadataCallback {
	final Podcast28110 podcast;
	final AudioItem item;

	Podcast28110AudioCallback(Podcast28110 podcast27, AudioItem audioitem) {
		this.podcast = podcast27;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int result) {
		if (result == -3 || result == -1)
			podcast.lastBadHtml = html;
	}
}

/*
 * Passes a stream status fetch for one AudioItem to Podcast28121.showTrackInfo, which can receive
 * null, and records some failures in lastBadHtml.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28121AudioCallback
		implements
			StreamMetadataCallback {
	final Podcast28121 podcast;
	final AudioItem item;
	
	Podcast28121AudioCallback(Podcast28121 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata trackDetails) {
		podcast.showTrackInfo(item, trackDetails);
	}
	
	@Override
	public final void onError(String htmlSource, int phase) {
		// Only -1 and -3 are kept. A -2 timeout is ignored.
		if (phase == -3 || phase == -1) {
			podcast.lastBadHtml = htmlSource;
		}
	}
}

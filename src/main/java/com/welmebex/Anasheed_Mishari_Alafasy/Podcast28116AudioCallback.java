/*
 * Passes stream metadata for one audio item to its owning Podcast28116 and keeps the message of
 * certain errors.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28116AudioCallback implements StreamMetadataCallback {
	final Podcast28116 owner;
	final AudioItem item;

	Podcast28116AudioCallback(Podcast28116 podcast, AudioItem audioitem) {
		owner = podcast;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata audioresult) {
		owner.showTrackInfo(item, audioresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store the message in lastBadHtml; other codes are dropped.
		if (i == -3 || i == -1) {
			owner.lastBadHtml = s;
		}
	}
}

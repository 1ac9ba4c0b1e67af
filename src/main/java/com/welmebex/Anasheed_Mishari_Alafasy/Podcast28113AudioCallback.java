/*
 * Hands the result of a stream status fetch for one AudioItem to Podcast28113.showTrackInfoAsync,
 * which also receives null after a failed fetch, and records some failures.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28113AudioCallback implements StreamMetadataCallback {
	final Podcast28113 podcast;
        final AudioItem item;
        
        Podcast28113AudioCallback(Podcast28113 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

		@Override
		public final void onResult(StreamMetadata audioResult)
		{
			podcast.showTrackInfoAsync(item, audioResult);
		}

		@Override
		public final void onError(String html, int errorCode) {
			String xml = html;
			int rc = errorCode;

			// Code -1 (no usable answer) and code -3 (not a status line) store the reported
			// string. Code -2 changes nothing.
			if (rc == -3 || rc == -1)
			{
				podcast.lastBadHtml = xml;
			}
		}
	}

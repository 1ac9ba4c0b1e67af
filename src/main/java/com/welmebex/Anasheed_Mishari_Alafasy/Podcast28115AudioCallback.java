/*
 * Receives stream metadata for one item and passes it to podcast.showTrackInfo; on error codes -3
 * or -1 it keeps the error page in podcast.lastBadHtml and ignores other codes.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28115AudioCallback implements StreamMetadataCallback
{
	final Podcast28115 podcast;
	final AudioItem item;

	Podcast28115AudioCallback(Podcast28115 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result)
	{
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorPage, int errorCode)
	{
		if (errorCode == -3
			|| errorCode == -1)
		{
			podcast.lastBadHtml = errorPage;
		}
	}
}

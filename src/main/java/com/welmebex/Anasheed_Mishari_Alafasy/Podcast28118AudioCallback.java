/*
 * Passes a stream status fetch for one AudioItem to Podcast28118.showTrackInfo, which can receive
 * null, and records some failures.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28118AudioCallback implements StreamMetadataCallback
{
  final Podcast28118 podcast;
  final AudioItem item;

  Podcast28118AudioCallback(Podcast28118 podcast28118, AudioItem audioitem)
  {
    podcast = podcast28118;
    item = audioitem;
  }

  @Override
  public final void onResult(StreamMetadata audioresult)
  {
    podcast.showTrackInfo(item, audioresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only -1 and -3 are kept, the codes after which asking the stream again is no use.
    if (i == -3 || i == -1)
      podcast.lastBadHtml = s;
  }
}

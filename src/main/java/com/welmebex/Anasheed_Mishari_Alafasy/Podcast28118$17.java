package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * Fallback that shows only the item's own title and description, with every fetched field blank.
 * It follows the same steps as the track info callback.
 */
final class Podcast28118$17
  implements Runnable
{
  final Podcast28118 podcast;
  final AudioItem item;

  Podcast28118$17(Podcast28118 podcast28118, AudioItem audioitem)
  {
    podcast = podcast28118;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Podcast28118.clearTrackInfoRefresh(podcast);
    Podcast28118.hideTrackInfoPanel(podcast);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast28118.refreshTrackInfoViews(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}

/*
 * Fills Podcast28118's track-info fields from the AudioItem with empty tags, then removes dialog 3
 * and shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28118ShowTrackInfoTask
  implements Runnable
{
  final Podcast28118 podcast;
  final AudioItem item;

  Podcast28118ShowTrackInfoTask(Podcast28118 podcast28118, AudioItem audioitem)
  {
    podcast = podcast28118;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // Both the running task and the pending item are cleared, so no fetch stays tied to this
    // screen.
    podcast.infoTask = null;
    podcast.pendingInfoItem = null;
    podcast.trackInfoTitle = item.title;
    // Empty strings stand for the tags this path has no source for.
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}

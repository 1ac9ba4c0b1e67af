/*
 * Stores the tags read for one AudioItem, with the item's title and description, in Podcast28118's
 * track-info fields before showing dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28118TrackInfoCallback implements TrackInfoCallback
{
  final Podcast28118 podcast;
  final AudioItem item;

  Podcast28118TrackInfoCallback(Podcast28118 podcast28118, AudioItem audioitem)
  {
    podcast = podcast28118;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    podcast.removeDialog(3);
    podcast.infoTask = null;
    podcast.trackInfoTitle = item.title;
    // A null trackinfo means the file could not be read, so the tags become empty. A non-null
    // trackinfo can still hold null tags.
    if (trackinfo != null)
    {
      podcast.trackInfoArtist = trackinfo.artist;
      podcast.trackInfoAlbum = trackinfo.album;
      podcast.trackInfoYear = trackinfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // Every field is assigned before the view is scrolled back to the top for this item.
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    // The pending item is cleared only after every field is filled, just before the dialog shows.
    podcast.pendingInfoItem = null;
    podcast.showDialog(2);
  }
}

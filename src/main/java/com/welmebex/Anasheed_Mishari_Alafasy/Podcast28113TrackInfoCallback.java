/*
 * Loads the tags read for one AudioItem, together with the item's own title and description, into
 * Podcast28113's track-info fields, then swaps dialog 3 for dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28113TrackInfoCallback implements TrackInfoCallback {
	final Podcast28113 podcast;
        final AudioItem item;
        
        Podcast28113TrackInfoCallback(Podcast28113 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }
		
		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			podcast.removeDialog(3);
			
			podcast.trackInfoLoadTask = null;
			
			// The title comes from the item, not from the file's tags.
			podcast.trackInfoTitle = item.title;
			
			// A null info means the file could not be read, so the three tags become empty
			// strings. A non-null info can still hold null for a tag the file lacks.
			if (info != null)
			{
				podcast.trackInfoArtist = info.artist;
				podcast.trackInfoAlbum = info.album;
				podcast.trackInfoYear = info.year;
			}
			else
			{
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}

			podcast.trackInfoShoutcast = "";
			
			podcast.trackInfoDescription = item.description;
			
			// The dialog opens scrolled to the top.
			podcast.trackInfoScrollY = 0;
			
			podcast.showingTrackInfo = true;
			
			// This is cleared after the fields are filled and before the dialog is shown.
			podcast.pendingTrackInfo = null;
			
			podcast.showDialog(2);
		}
	}

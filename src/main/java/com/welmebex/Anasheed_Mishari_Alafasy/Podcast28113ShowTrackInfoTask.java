/*
 * Fills Podcast28113's track-info fields from the AudioItem alone, leaving artist, album, year and
 * SHOUTcast text empty, then removes dialog 3 and shows dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28113ShowTrackInfoTask implements Runnable {
	final Podcast28113 podcast;
        final AudioItem item;
        
        Podcast28113ShowTrackInfoTask(Podcast28113 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

		@Override
		public final void run()
		{
			podcast.removeDialog(3);
			
			// Nothing is left running, so there is no task to cancel any more.
			podcast.trackInfoLoadTask = null;
			
			// Nothing is pending any more, so a restore does not fetch the track info again.
			podcast.pendingTrackInfo = null;
			
			podcast.trackInfoTitle = item.title;
			
			// Empty strings, not null, are stored for the tags that this path has no source for.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			
			podcast.trackInfoDescription = item.description;
			
			podcast.trackInfoScrollY = 0;
			
			podcast.showingTrackInfo = true;
			
			// This is shown last, after every field and showingTrackInfo are set.
			podcast.showDialog(2);
		}
	}

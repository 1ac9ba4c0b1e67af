/*
 * Receives fetched track info for one audio item, closes dialog 3, fills the owner's track fields
 * and opens dialog 2.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

final class Podcast28116TrackInfoCallback implements TrackInfoCallback {
	final Podcast28116 owner;
	final AudioItem item;

	Podcast28116TrackInfoCallback(Podcast28116 podcast, AudioItem audioitem) {
		owner = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left over from an earlier track.
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackScrollY = 0;
		owner.showingTrackInfo = true;
		// The pending item is cleared just before the dialog opens, along with the pending task
		// cleared above.
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}

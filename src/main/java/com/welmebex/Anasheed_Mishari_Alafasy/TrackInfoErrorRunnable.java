/*
 * Holds only the activity, which also serves as the Context for the toast; unlike the success
 * paths, it leaves currentTask and pendingTrackItem unchanged.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Podcast28117 podcast;


    TrackInfoErrorRunnable(Podcast28117 podcast28117) {
        this.podcast = podcast28117;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

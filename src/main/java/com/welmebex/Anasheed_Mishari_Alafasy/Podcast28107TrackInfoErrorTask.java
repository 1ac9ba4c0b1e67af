/*
 * Closes dialog 3 on the given activity and then shows a long toast saying the track info could
 * not be obtained; it holds no other state.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28107TrackInfoErrorTask implements Runnable {
    final Podcast28107 podcast;

    Podcast28107TrackInfoErrorTask(Podcast28107 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

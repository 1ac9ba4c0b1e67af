/*
 * Runnable that removes dialog 3, then shows a long toast saying the track info could not be
 * fetched, with the activity as context.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28111TrackInfoErrorTask implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast28111 activity;

    Podcast28111TrackInfoErrorTask(Podcast28111 activity) {
        this.activity = activity;
    }
}

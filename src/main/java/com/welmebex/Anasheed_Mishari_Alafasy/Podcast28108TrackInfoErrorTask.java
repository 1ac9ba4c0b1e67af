package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28108TrackInfoErrorTask implements Runnable {
    final Podcast28108 podcast;

    Podcast28108TrackInfoErrorTask(Podcast28108 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is removed first, so the toast is not shown under it.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

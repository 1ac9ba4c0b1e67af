/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Podcast28114 owner;
    
    TrackInfoErrorTask(Podcast28114 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

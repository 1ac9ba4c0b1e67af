/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be retrieved,
 * using the owner as the Context.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

    final class Podcast28120TrackInfoErrorTask implements Runnable {
        final Podcast28120 owner;

        Podcast28120TrackInfoErrorTask(Podcast28120 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

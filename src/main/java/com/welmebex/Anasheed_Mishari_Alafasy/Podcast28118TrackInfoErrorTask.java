/*
 * Removes dialog 3 from the owning Podcast28118 and shows a long unable_to_get_track_info toast,
 * leaving every track info field as it was.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28118TrackInfoErrorTask
  implements Runnable
{
  final Podcast28118 podcast;

  Podcast28118TrackInfoErrorTask(Podcast28118 podcast28118)
  {
    podcast = podcast28118;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

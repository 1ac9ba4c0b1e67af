package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28108$18 implements Runnable {
    final Podcast28108 this$0;

    Podcast28108$18(Podcast28108 podcast)
    {
        this$0 = podcast;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so the toast is not
        // shown under it.
        Toast.makeText(this$0, com.welmebex.Anasheed_Mishari_Alafasy.R.string.unable_to_get_track_info, 1).show();
    }
}

package com.welmebex.Anasheed_Mishari_Alafasy;

import android.widget.Toast;

final class Podcast28107$18 implements Runnable {
    final Podcast28107 this$0;

    Podcast28107$18(Podcast28107 podcast)
    {
        this$0 = podcast;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.welmebex.Anasheed_Mishari_Alafasy;

import android.os.AsyncTask;

/**
 * A fetch for the track-info dialog. The screens keep the running one in a single field, so that
 * cancelling the progress dialog, or leaving the screen, can cancel it; a cancelled task calls
 * back nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

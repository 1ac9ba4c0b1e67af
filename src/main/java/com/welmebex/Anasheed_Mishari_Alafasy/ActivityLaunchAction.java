package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. after an interstitial ad. */
public class ActivityLaunchAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override public void run() {
        activity.startActivity(intent);
    }
}

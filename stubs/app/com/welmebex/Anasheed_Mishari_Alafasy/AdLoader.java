package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's glue to an ad service that can't be had here: it shows no ad, and an
 * interstitial runs the given action at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    public static void reset() {
    }

    public static void onActivityStop(Activity activity) {
    }
}

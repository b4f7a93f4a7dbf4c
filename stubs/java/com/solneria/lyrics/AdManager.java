package com.solneria.lyrics;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: a banner leaves its layout empty,
 * and an interstitial runs its follow-up at once.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void preloadInterstitial() {
    }

    public static void showInterstitial(Activity activity, Runnable then) {
        then.run();
    }
}

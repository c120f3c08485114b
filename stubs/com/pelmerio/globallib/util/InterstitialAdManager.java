package com.pelmerio.globallib.util;

import android.app.Activity;

/**
 * Stand-in for the maker's interstitial ad manager, an ad service that is not rebuilt here: it
 * shows no ad and hands on at once, as a closed ad that was not watched.
 */
public class InterstitialAdManager {

    public interface OnAdCloseListener {
        void onAdClose(boolean adWatched);
    }

    public InterstitialAdManager(Activity activity, int adUnitStringId) {
    }

    public void load() {
    }

    public void show(String placement, int frequency, OnAdCloseListener listener) {
        listener.onAdClose(false);
    }
}

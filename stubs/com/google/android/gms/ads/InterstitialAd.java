// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what this app calls.
// There is no ad server, so an ad loads at once as a blank ad and closes as soon as it is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * onAdLoaded runs before loadAd returns; the SDK calls it later, asynchronously.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.d("InterstitialAd", "shown " + adUnitId);
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}

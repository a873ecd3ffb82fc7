/*
 * Loads an interstitial ad and a banner ad for one activity, then swaps its loading indicator for
 * the start and more menu buttons. The constructor starts both ad requests and sets a five-second
 * fallback, so the menu appears when the interstitial loads or the timer fires, whichever is
 * first. Closing the interstitial loads a new one.
 */
package com.jallevan.safe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv extends Application {
    private static String TAG = "GAdv";
    /**
     * The fallback delay is 5 * 1000 = 5000 milliseconds, after which the menu is revealed even if
     * no interstitial has loaded.
     */
    private final int AD_WAITING = 5 * 1000;
    /**
     * Stays true until the first hideLoad call that finds the loading view, so the menu reveal
     * runs only once. hideLoad is called by both the timer and every interstitial load.
     */
    private boolean startApp = true;
    private Context myActivity;
    Activity activity;
    public InterstitialAd interstitial;



    public GAdv(Context context) {
        myActivity =context;
        // The context must be an Activity, or this cast throws a ClassCastException.
        activity = (Activity) context;

        // Interstitial
        interstitial = new InterstitialAd(myActivity);
        interstitial.setAdUnitId(myActivity.getString(R.string.banner_inter));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        String testers[]= myActivity.getResources().getStringArray(R.array.testersId);
        // Each id in the testersId array is added as a test device.
        for (int i = 0; i < testers.length; i++)
            adRequestBuilder.addTestDevice(testers[i]);
        final AdRequest adRequest = adRequestBuilder.build();

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                hideLoad();
            }

            @Override
            public void onAdClosed() {
                // Preload the next interstitial once the current one is dismissed
                interstitial.loadAd(adRequest);
            }
        });

        interstitial.loadAd(adRequest);

        // Adbanner
        AdView adView = (AdView) activity.findViewById(R.id.adVi);
        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        for (int i = 0; i < testers.length; i++)
            adRequestBannerBuilder.addTestDevice(testers[i]);
        final AdRequest adRequestBanner = adRequestBannerBuilder.build();
        adView.loadAd(adRequestBanner);

        Handler adHdl = new Handler();
        // Calls hideLoad after AD_WAITING in case the interstitial fails or is slow to load.
        adHdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoad();
            }
        }, AD_WAITING);
    }

    public void showAD() {
        // Does nothing until a load has finished.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    public void hideLoad() {
        // load
        View load = activity.findViewById(R.id.loading);
        if (load != null) {
            load.setVisibility(View.INVISIBLE);
            if (startApp) {
                activity.findViewById(R.id.menu_start).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.menu_more).setVisibility(View.VISIBLE);
                startApp = false;
                YoYo.with(Techniques.FlipInX).duration(500).playOn(activity.findViewById(R.id.menu_start));
                YoYo.with(Techniques.FlipInX).duration(500).playOn(activity.findViewById(R.id.menu_more));
            }
        }
    }
}

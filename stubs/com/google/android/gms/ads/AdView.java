// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what this app calls.
// There is no ad server, so the banner stays a blank view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "banner loaded, test devices " + request.testDevices);
    }
}

// Stand-in for the Wazzapps ad SDK, which no registry here serves: only what this app calls.
// There is no ad server, so an ad loads at once as a blank ad and is used up when shown.
package org.wazzapps.sdk;

import android.app.Activity;
import android.util.Log;

public class WazzAdvertising {
    private final Activity activity;
    private boolean ready;

    public WazzAdvertising(Activity activity) {
        this.activity = activity;
    }

    public void loadAd() {
        ready = true;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd() {
        if (ready) {
            ready = false;
            Log.d("WazzAdvertising", "shown in " + ((WazzTrackedActivity) activity).getActivityName());
        }
    }
}

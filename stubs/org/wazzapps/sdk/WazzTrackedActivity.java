// Stand-in for the Wazzapps ad SDK, which no registry here serves: only what this app calls.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
    String getActivityName();
}

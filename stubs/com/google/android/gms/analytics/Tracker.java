// Stand-in for the Google Analytics SDK: a tracker that records every hit it is sent (with its
// screen name merged in) and logs it, so tests can read what the app reported.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";
    private static final List<Map<String, String>> allHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private volatile String screenName;

    Tracker() {}

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAutoActivityTracking(boolean enabled) {}

    /** Records a copy of the hit with "screenName" set from this tracker (when it has one). */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) hit.put(HitBuilders.SCREEN_NAME, screenName);
        allHits.add(hit);
        Log.i(TAG, "hit " + hit);
    }

    /** Hits sent to any tracker in this process, oldest first. */
    public static List<Map<String, String>> getAllHits() {
        synchronized (allHits) { return new ArrayList<Map<String, String>>(allHits); }
    }

    public static void clearAllHits() {
        allHits.clear();
    }
}

package org.sysalio.radioapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import java.util.HashMap;

import org.sysalio.radioapp.components.Foreground;

/**
 * Application object: hands out the analytics trackers and starts the foreground tracking that the
 * periodic tasks consult.
 */
public class RadioApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Foreground.init(this);
    }

    /**
     * One tracker per name, created on first use from the app_tracker configuration.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        Tracker tracker = mTrackers.get(trackerId);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, tracker);
        }
        return tracker;
    }
}

/*
 * Keeps one process-wide flag, set when any of the app's activities resumes and cleared when any
 * pauses. Other code can ask Foreground.get().isForeground() whether the app is visible.
 */
package org.sysalio.radioapp.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether one of the app's activities is resumed, i.e. the app is in the foreground.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until init runs, so get() returns null before the application's onCreate.
     */
    private static Foreground instance;

    private boolean foreground = false;

    /**
     * Called once, when the application is created.
     */
    public static void init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // When the app moves between two of its activities, the old one pauses before the new one
        // resumes, so the flag is briefly false during the switch.
        foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}

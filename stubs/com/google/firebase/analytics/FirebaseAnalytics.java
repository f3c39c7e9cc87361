// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics, with only the
// members this app calls (HomeActivity). Firebase Analytics is only served in AndroidX-era versions,
// whose Play services clash with the play-services 8.4.0 and support library 28 this app builds on,
// and this host has no analytics service to report to: screens are only written to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Analytics entry point of the app; one instance per process, reporting screens to the log only.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Records the current screen; here it is logged and nothing is sent anywhere.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.v(TAG, "Current screen: " + screenName + " (" + screenClassOverride + ") in "
                + (activity == null ? null : activity.getClass().getSimpleName()));
    }
}

// Stand-in for the MoPub SDK (com.mopub), with only the members this app calls (app/ads/MoPub*.java).
// The SDK is not served in a form that loads beside support library 28 here, and this host reaches
// no MoPub ad server: initialization finishes, and every native ad request fails with no fill.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * SDK entry point. Initialization needs no server here; it finishes at once, and the listener is
 * called on the main looper as the SDK does.
 */
public final class MoPub {

    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
            final SdkInitializationListener listener) {
        Log.v("MoPub", "initializeSdk for ad unit " + configuration.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }
}

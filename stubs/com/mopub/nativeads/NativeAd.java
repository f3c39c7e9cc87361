// Stand-in for the MoPub SDK (com.mopub), with only the members this app calls (app/ads/MoPub*.java).
// The SDK is not served in a form that loads beside support library 28 here, and this host reaches
// no MoPub ad server: initialization finishes, and every native ad request fails with no fill.
package com.mopub.nativeads;

import android.view.View;

/**
 * A loaded native ad. No request succeeds on this host, so none is ever handed to the app.
 */
public class NativeAd {

    NativeAd() {
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
    }

    /**
     * Told about impressions and clicks of a native ad.
     */
    public interface MoPubNativeEventListener {

        void onImpression(View view);

        void onClick(View view);
    }
}

/*
 * Logs click and impression events for native ads that MoPubViewBuilder.attachNativeAd registers
 * it on; it changes no state.
 */
package app.ads;

import android.util.Log;
import android.view.View;

import com.mopub.nativeads.NativeAd;

class MoPubEventListener implements NativeAd.MoPubNativeEventListener {

    final MoPubViewBuilder builder;

    MoPubEventListener(MoPubViewBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View view) {
        Log.d("MoPubViewBuilder", "onClick");
    }

    @Override
    public void onImpression(View view) {
        Log.d("MoPubViewBuilder", "onImpression");
    }

}

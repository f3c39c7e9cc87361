// Stand-in for the MoPub SDK (com.mopub), with only the members this app calls (app/ads/MoPub*.java).
// The SDK is not served in a form that loads beside support library 28 here, and this host reaches
// no MoPub ad server: initialization finishes, and every native ad request fails with no fill.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Requests native ads for one ad unit. With no ad server on this host, makeRequest reports
 * onNativeFail(NETWORK_NO_FILL), posted to the main looper as the SDK calls back there.
 */
public class MoPubNative {

    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void makeRequest() {
        Log.v("MoPubNative", "No ad server on this host: no fill for ad unit " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    /**
     * Told whether a native ad request brought an ad.
     */
    public interface MoPubNativeNetworkListener {

        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}

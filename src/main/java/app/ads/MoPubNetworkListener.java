/*
 * Receives MoPub native load results for the loader built in MoPubInitListener. A loaded ad is
 * stored on the shared builder and attached to the layout captured at initialization; a failure is
 * only logged with its error code.
 */
package app.ads;

import android.util.Log;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

class MoPubNetworkListener implements MoPubNative.MoPubNativeNetworkListener {

    final MoPubInitListener initListener;

    MoPubNetworkListener(MoPubInitListener initListener) {
        this.initListener = initListener;
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        initListener.builder.nativeAd = nativeAd;
        if (initListener.builder.nativeAd != null) {
            initListener.builder.attachNativeAd(initListener.layout);
        }
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        Log.d("MoPubViewBuilder", "onNativeFail: " + errorCode.toString());
    }

}

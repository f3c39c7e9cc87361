/*
 * Logs the lifecycle events of Amazon ad layouts under the AmazonViewBuilder tag. Load failures
 * are logged as warnings with the error message, and every other event is logged at verbose level.
 * No event changes any state.
 */
package app.ads;

import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;

class AmazonAdListener implements AdListener {

    final AmazonViewBuilder builder;

    AmazonAdListener(AmazonViewBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        Log.v("AmazonViewBuilder", "onAdCollapsed");
    }

    @Override
    public void onAdDismissed(Ad ad) {
        Log.v("AmazonViewBuilder", "onAdDismissed");
    }

    @Override
    public void onAdExpanded(Ad ad) {
        Log.v("AmazonViewBuilder", "onAdExpanded");
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError aeAdError) {
        Log.w("AmazonViewBuilder", "onAdFailedToLoad: " + aeAdError.getMessage());
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProps) {
        Log.v("AmazonViewBuilder", "onAdLoaded");
    }
}

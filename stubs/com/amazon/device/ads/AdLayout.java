// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads), with only the members this app
// calls (app/ads/AmazonViewBuilder, AmazonAdListener). The SDK is not served in a form that loads
// beside support library 28 here, and this host reaches no Amazon ad network: every ad load fails.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * The view an Amazon banner ad is shown in. With no ad network on this host, loadAd reports
 * onAdFailedToLoad to the listener, posted to the main looper as the SDK calls back there.
 */
public class AdLayout extends FrameLayout implements Ad {

    private AdListener listener;

    public AdLayout(Context context) {
        super(context);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdTargetingOptions options) {
        final AdListener target = listener;
        if (target == null) {
            return;
        }
        final AdError error = new AdError("No ad network on this host (app key "
                + AdRegistration.getAppKey() + "): no Amazon ad can be loaded");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onAdFailedToLoad(AdLayout.this, error);
            }
        });
    }
}

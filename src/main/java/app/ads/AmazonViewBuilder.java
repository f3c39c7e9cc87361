/*
 * Builds Amazon AdLayout views, gives each one a logging listener, and loads them with default
 * targeting options.
 */
package app.ads;

import android.content.Context;
import android.view.View;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.jallara.news.common.data.Ad;

public class AmazonViewBuilder extends AdViewBuilder {

    /**
     * Sets the app key through a static SDK call, so the key applies to the whole SDK and not only
     * to this builder.
     */
    AmazonViewBuilder(Ad ad) {
        AdRegistration.setAppKey(ad.unitId);
    }

    @Override
    public View createView(final Context appContext) {
        AdLayout view = new AdLayout(appContext);
        view.setListener(new AmazonAdListener(this));
        return view;
    }

    @Override
    public void bindView(View view) {
        // The cast expects a view returned by createView.
        AdLayout adView = (AdLayout) view;
        AdTargetingOptions defaultTargetingOptions = new AdTargetingOptions();
        adView.loadAd(defaultTargetingOptions);
    }

}

/*
 * Builds MoPub native ad views through one shared builder. The first createView starts SDK
 * initialization; MoPubInitListener then creates the native loader. bindView registers a renderer
 * and requests an ad, or, if it is called before initialization ends, sets bindPending. A loaded
 * ad is stored in nativeAd, and every later createView attaches it to its new layout.
 */
package app.ads;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.ViewBinder;
import com.jallara.news.R;
import com.jallara.news.common.data.Ad;

public class MoPubViewBuilder extends AdViewBuilder {

    private static MoPubViewBuilder instance;

    private NativeAd.MoPubNativeEventListener eventListener = new MoPubEventListener(this);
    private final ViewBinder binder;
    private final SdkConfiguration config;
    private AdapterHelper adapterHelper;
    final Ad ad;
    NativeAd nativeAd;
    MoPubNative mopubNative;
    /** Set when bindView came before SDK init finished; the init listener binds then. */
    boolean bindPending;

    private MoPubViewBuilder(Ad ad) {
        this.ad = ad;

        config = new SdkConfiguration.Builder(ad.unitId)
                .build();

        // Maps the native_ad_layout views to the ad's main image, icon, title, text and privacy
        // icon for the static renderer.
        binder = new ViewBinder.Builder(R.layout.native_ad_layout)
                .mainImageId(R.id.native_main_image)
                .iconImageId(R.id.native_icon_image)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
    }

    /**
     * The ad from the first call is kept; later calls return the same builder and ignore their
     * argument.
     */
    static MoPubViewBuilder getInstance(Ad ad) {
        Object mutex = new Object();
        synchronized (mutex) {
            if (instance == null) {
                instance = new MoPubViewBuilder(ad);
            }
        }
        return instance;
    }

    /**
     * Needs adapterHelper and nativeAd already set, which is the case after a createView call and
     * a successful load.
     */
    void attachNativeAd(RelativeLayout layout) {
        ViewBinder viewBinder = new ViewBinder.Builder(0).build();
        View nativeImpressionAdView = adapterHelper.getAdView(null, layout, nativeAd,
                viewBinder);

        nativeAd.setMoPubNativeEventListener(eventListener);
        layout.addView(nativeImpressionAdView);
    }

    @Override
    public View createView(final Context appContext) {
        RelativeLayout view = new RelativeLayout(appContext);

        // Only the first call creates the helper and starts SDK initialization, so only that
        // call's layout is captured by the init and network listeners.
        if (adapterHelper == null) {
            adapterHelper = new AdapterHelper(appContext, 2, 7);


            MoPub.initializeSdk(appContext, config, new MoPubInitListener(this, appContext, view));
        }

        if (nativeAd != null) {
            attachNativeAd(view);
        }

        return view;
    }

    /**
     * The view argument is not used for the request; the ad arrives through MoPubNetworkListener
     * into the layout captured at initialization. Each call registers a new renderer before it
     * makes the request.
     */
    @Override
    public void bindView(View view) {
        if (mopubNative == null) {
            bindPending = true;
            return;
        }
        MoPubStaticNativeAdRenderer staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
                binder);
        // Add ad renderer to the MoPub native object.
        mopubNative.registerAdRenderer(staticNativeAdRenderer);
        mopubNative.makeRequest();
    }

}

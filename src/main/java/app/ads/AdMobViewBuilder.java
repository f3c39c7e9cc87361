/*
 * Builds Google Mobile Ads banner views for one ad entry and starts loading them. The constructor
 * picks the banner size and builds a first view at once, which the first createView call hands
 * out; later calls build fresh views. bindView then loads a view with the single request made in
 * the constructor, which every view shares.
 */
package app.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jallara.news.common.data.Ad;

public class AdMobViewBuilder extends AdViewBuilder {

    /**
     * Candidate sizes; the constructor keeps the first one whose toString equals ad.adSize, and if
     * none matches the size stays BANNER.
     */
    private static final AdSize[] SIZES = {
            AdSize.BANNER,
            AdSize.FULL_BANNER,
            AdSize.LARGE_BANNER,
            AdSize.LEADERBOARD,
            AdSize.MEDIUM_RECTANGLE,
            AdSize.WIDE_SKYSCRAPER,
            AdSize.SMART_BANNER,
            AdSize.FLUID
    };

    private final Ad ad;
    private final AdRequest request;
    private View view;
    private AdSize adSize = AdSize.BANNER;

    AdMobViewBuilder(Context appContext, Ad ad) {
        this.ad = ad;

        request = new AdRequest.Builder().build();

        // Match the correct ad size
        for (AdSize templateSize : SIZES) {
            if (templateSize.toString().equals(ad.adSize)) {
                this.adSize = templateSize;
                break;
            }
        }
        this.view = createAdView(appContext);
    }

    /**
     * Returns null if the view cannot be built, after logging the exception, so callers and
     * bindView must accept a null view.
     */
    private View createAdView(Context appContext) {
        AdView adView = null;
        try {
            adView = new AdView(appContext);
            adView.setAdSize(adSize);
            adView.setAdUnitId(ad.unitId);
        } catch (Exception ex) {
            adView = null;
            Log.e("AdMobViewBuilder", "Cannot create ad view", ex);
        }
        return adView;
    }

    /**
     * Hands out the pre-built view once and then clears the field, so no two callers ever get the
     * same view.
     */
    @Override
    public View createView(Context appContext) {
        View result;
        if (view != null) {
            result = view;
            view = null;
        } else {
            result = createAdView(appContext);
        }
        return result;
    }

    @Override
    public void bindView(View view) {
        // A null view, which createAdView returns on failure, is ignored instead of being cast and
        // loaded.
        if (view == null) {
            return;
        }
        AdView adView = (AdView) view;
        adView.loadAd(request);
    }

}

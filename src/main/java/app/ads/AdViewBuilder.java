/*
 * Base for ad view builders. Callers first get a view from createView and then start loading it
 * with bindView, passing back that same view, because each subclass casts it to its own type.
 */
package app.ads;

import android.content.Context;
import android.view.View;

import com.jallara.news.common.data.Ad;
import com.jallara.news.common.data.AdSource;

public abstract class AdViewBuilder {

    public abstract View createView(Context appContext);

    public abstract void bindView(View view);

    /**
     * Returns null for any source other than the three handled here; AdMob gets the application
     * context, and MoPub returns one shared builder.
     */
    public static AdViewBuilder create(Context appContext, Ad ad) {
        AdSource source = ad.source;
        if (source == AdSource.ADMOB) {
            Context context = appContext.getApplicationContext();
            return new AdMobViewBuilder(context, ad);
        } else if (source == AdSource.AMAZON) {
            return new AmazonViewBuilder(ad);
        } else if (source == AdSource.MOPUB) {
            return MoPubViewBuilder.getInstance(ad);
        }
        return null;
    }

}

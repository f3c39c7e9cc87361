package app.ads;

import android.content.Context;
import android.os.Build;

import app.feed2.AdProxy;
import app.data.loader.Result;

import com.google.gson.Gson;
import com.jallara.news.R;
import com.jallara.news.common.data.AdList;
import com.jallara.news.common.data.AdRequest;
import com.jallara.news.settings.AppSettings;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Supplies the ad list from the cache, falls back to the bundled raw resource, and starts a cache
 * refresh.
 */
public class AdListLoader {

    /**
     * Loads ad list from the persistent cache, falling back to the bundled list,
     * and requests a fresh ad list for the cache.
     *
     * @return cached ad list, or the bundled one if the cache is missing or empty
     */
    public static AdList loadAdList(Context appContext) {
        AdList list = loadCachedAdList(appContext);
        // An empty cached list counts as missing, so the bundled list is used instead.
        if (list == null || list.size() == 0) {
            list = loadBundledAdList(appContext);
        }
        AdProxy cache = openAdCache(appContext);
        AdRequest request = buildRequest();

        // The refresh only fills the cache for a later call; this call still returns the list
        // found above. 600000 ms is a 10 minute max age.
        cache.load(request, new AdOptionsCallback(), 600000L);
        return list;
    }

    private static AdRequest buildRequest() {
        // The ad list is requested per device manufacturer.
        return new AdRequest(Build.MANUFACTURER);
    }

    /**
     * Loads ad list from persistent cache.
     *
     * @return ad list or null if missing
     */
    static AdList loadCachedAdList(Context appContext) {
        AdProxy cache = openAdCache(appContext);
        AdRequest request = buildRequest();

        Result result = cache.loadCached(request);
        // A result without data is reported to the caller as null.
        if (result.data != null) {
            return (AdList) result.data;
        }
        return null;
    }

    /**
     * Loads ad list from the bundled raw resource.
     */
    static AdList loadBundledAdList(Context appContext) {
        // The raw resource holds JSON that Gson maps onto AdList.
        InputStream is = appContext.getResources().openRawResource(R.raw.ad_list);
        InputStreamReader isr = new InputStreamReader(is);
        Gson gson = new Gson();
        try {
            return gson.fromJson(isr, AdList.class);
        } finally {
            IoUtils.closeSilently(isr);
        }
    }

    /**
     * Creates {@code AdProxy} instance for loading ad list
     *
     * @param appContext - Application context
     * @return new proxy
     */
    private static AdProxy openAdCache(Context appContext) {
        // Uses the same API cache directory as other loaders configured by AppSettings.
        File dir = AppSettings.getApiCacheDir(appContext);
        AdProxy proxy = AdProxy.getInstance();
        proxy.setCacheDirectory(dir);
        return proxy;
    }
}

/*
 * Per-source overrides of whether publisher ads are shown, kept as one map in AppSettings. A
 * source with no entry falls back to a default.
 */
package com.jallara.news.settings;

import android.content.Context;

import java.util.HashMap;

public class PublisherAdPrefs
{
    public static Boolean getPublisherSettingOrDefault(Context context, String source, Boolean defaultValue)
    {
        HashMap<String, Boolean> map = AppSettings.getPublisherAdMap(context);
        // A null map and a missing key both yield defaultValue.
        Boolean result = map == null ? null : map.get(source);
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    public static boolean getPublisherSetting(Context context, String source)
    {
        // The fallback is the global show-publisher-ads flag.
        return getPublisherSettingOrDefault(context, source, AppSettings.isShowPublisherAds(context));
    }

    public static void setPublisherSetting(Context context, String source, Boolean value)
    {
        // get or create the hash map
        HashMap<String, Boolean> map = AppSettings.getPublisherAdMap(context);
        if (map == null) {
            map = new HashMap<>();
        }

        // replace entry
        map.put(source, value);
        // The whole map is written back, so a new source adds an entry and an existing one is
        // overwritten.
        AppSettings.setPublisherAdMap(context, map);
    }

}

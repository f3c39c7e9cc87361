// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads), with only the members this app
// calls (app/ads/AmazonViewBuilder, AmazonAdListener). The SDK is not served in a form that loads
// beside support library 28 here, and this host reaches no Amazon ad network: every ad load fails.
package com.amazon.device.ads;

/**
 * Holds the app key ad requests are made with.
 */
public final class AdRegistration {

    private static volatile String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    static String getAppKey() {
        return appKey;
    }
}

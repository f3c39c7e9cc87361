// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads), with only the members this app
// calls (app/ads/AmazonViewBuilder, AmazonAdListener). The SDK is not served in a form that loads
// beside support library 28 here, and this host reaches no Amazon ad network: every ad load fails.
package com.amazon.device.ads;

/**
 * Receives the lifecycle of an ad in an AdLayout.
 */
public interface AdListener {

    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}

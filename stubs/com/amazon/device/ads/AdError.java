// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads), with only the members this app
// calls (app/ads/AmazonViewBuilder, AmazonAdListener). The SDK is not served in a form that loads
// beside support library 28 here, and this host reaches no Amazon ad network: every ad load fails.
package com.amazon.device.ads;

/**
 * Why an ad failed to load.
 */
public class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

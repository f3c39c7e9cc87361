// Stand-in for the MoPub SDK (com.mopub), with only the members this app calls (app/ads/MoPub*.java).
// The SDK is not served in a form that loads beside support library 28 here, and this host reaches
// no MoPub ad server: initialization finishes, and every native ad request fails with no fill.
package com.mopub.common;

/**
 * The SDK's start configuration: the ad unit id it is initialized with.
 */
public class SdkConfiguration {

    private final String adUnitId;

    SdkConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Builds a configuration for one ad unit id.
     */
    public static class Builder {

        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId);
        }
    }
}

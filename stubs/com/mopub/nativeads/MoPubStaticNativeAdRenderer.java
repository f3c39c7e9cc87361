// Stand-in for the MoPub SDK (com.mopub), with only the members this app calls (app/ads/MoPub*.java).
// The SDK is not served in a form that loads beside support library 28 here, and this host reaches
// no MoPub ad server: initialization finishes, and every native ad request fails with no fill.
package com.mopub.nativeads;

/**
 * Would render static native ads into the ViewBinder's layout; no ad comes on this host.
 */
public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}

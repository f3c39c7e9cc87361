// Stand-in for the MoPub SDK (com.mopub), with only the members this app calls (app/ads/MoPub*.java).
// The SDK is not served in a form that loads beside support library 28 here, and this host reaches
// no MoPub ad server: initialization finishes, and every native ad request fails with no fill.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Makes the views native ads are shown in. With no ad content on this host the view stays empty.
 */
public class AdapterHelper {

    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd,
            ViewBinder viewBinder) {
        if (convertView != null) {
            return convertView;
        }
        return new FrameLayout(parent != null ? parent.getContext() : context);
    }
}

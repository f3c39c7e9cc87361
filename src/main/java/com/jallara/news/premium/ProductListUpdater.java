package com.jallara.news.premium;

import android.util.Log;

import java.util.List;

/**
 * A main-thread step that hides the spinner, hands the fetched products to the fragment and
 * refreshes its adapter. Exceptions are logged rather than thrown on the main thread.
 */
class ProductListUpdater implements Runnable {

    final PremiumFeaturesFragment fragment;
    final List products;

    ProductListUpdater(PremiumFeaturesFragment fragment, List products) {
        this.fragment = fragment;
        this.products = products;
    }

    @Override
    public void run() {
        try {
            fragment.setLoading(false);
            fragment.products = products;
            fragment.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(ProductListUpdater.class.getName(), "Returning products to main thread failed", e);
        }
    }
}

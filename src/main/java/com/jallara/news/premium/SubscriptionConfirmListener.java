/*
 * Handles both buttons of the subscription dialog built by PremiumFeaturesFragment. Only the
 * positive button starts the purchase through launchPurchase; any other button does nothing here.
 */
package com.jallara.news.premium;

import android.content.DialogInterface;

import com.jallara.news.billing.gplay.Product;

class SubscriptionConfirmListener implements DialogInterface.OnClickListener {

    final PremiumFeaturesFragment fragment;
    final Product product;

    SubscriptionConfirmListener(PremiumFeaturesFragment fragment, Product product) {
        this.fragment = fragment;
        this.product = product;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.launchPurchase(product);
        }
    }
}

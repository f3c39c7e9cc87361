/*
 * Turns a billing connection's ready signal into a PremiumFeaturesService.processPurchases2 call,
 * which writes the settings, and stores the returned map in the holder that queryPurchases2 reads
 * after its wait.
 */
package com.jallara.news.premium;

import android.content.Context;

import com.jallara.news.billing.gplay.BillingServiceConnection;

final class PurchaseQueryCallback implements BillingServiceConnection.Callback {

    final PremiumFeaturesService.PurchaseHolder holder;
    final Context context;

    PurchaseQueryCallback(PremiumFeaturesService.PurchaseHolder holder, Context context) {
        this.holder = holder;
        this.context = context;
    }

    @Override
    public void onConnectionReady(BillingServiceConnection connection) {
        holder.purchases = PremiumFeaturesService.processPurchases2(context, connection);
    }
}

/*
 * Reads the user's premium purchases from the billing service and stores them as app settings.
 * launch starts this IntentService, whose onHandleIntent runs queryPurchases2 on the service's
 * worker thread. That call binds a BillingServiceConnection with a PurchaseQueryCallback, waits
 * two seconds, unbinds, and returns whatever map the callback put into the shared PurchaseHolder.
 * The callback runs processPurchases2, which writes the enhanced-search and show-ads flags.
 */
package com.jallara.news.premium;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallara.news.billing.gplay.BillingServiceConnection;
import com.jallara.news.billing.gplay.Purchase;
import com.jallara.news.settings.AppSettings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PremiumFeaturesService extends IntentService {

    private static final String TAG = "PremiumFeaturesService";

    public static final List<String> premiumSkus =
            Arrays.asList("remove_ads", "enhanced_search");

    public static void launch(Context context) {
        Intent intent = new Intent(context, PremiumFeaturesService.class);
        context.startService(intent);
    }

    public PremiumFeaturesService() {
        super(PremiumFeaturesService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The returned map is dropped, because only the settings written by processPurchases2
            // matter here. Any exception is only logged.
            queryPurchases2(this);
        } catch (Exception e) {
            Log.e(TAG, "queryPurchases() failed", e);
        }
    }

    /**
     * The two-second sleep is the only wait for the callback. If onConnectionReady has not stored
     * a map by then, the result is null.
     */
    static Map<String, Purchase> queryPurchases2(Context context) {
        PurchaseHolder holder = new PurchaseHolder();
        PurchaseQueryCallback callback = new PurchaseQueryCallback(holder, context);
        BillingServiceConnection connection = new BillingServiceConnection(callback);
        connection.bindService(context);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Log.e(TAG, "Thread.sleep() failed");
        }
        connection.unbindService(context);
        return holder.purchases;
    }

    /**
     * State 0 means purchased: it turns enhanced search on and show-ads off. A sku missing from
     * the map leaves its setting unchanged. A null map or an exception only logs, and the map is
     * returned as read.
     */
    static Map<String, Purchase> processPurchases2(Context context, BillingServiceConnection connection) {
        Map<String, Purchase> purchases = null;
        try {
            purchases = connection.getPurchases();
            if (purchases == null) {
                Log.e(TAG, "Cannot retrieve purchase info");
            }
            else {
                if (purchases.containsKey("enhanced_search")) {
                    Purchase mat = purchases.get("enhanced_search");
                    AppSettings.setEnhancedSearch(context, mat.purchaseState == 0);   // purchase state = 0 indicates purchased
                    Log.v(TAG, "Purchase state for " + mat.productId + ": " + mat.purchaseState);
                }
                if (purchases.containsKey("remove_ads")) {
                    Purchase rad = purchases.get("remove_ads");
                    AppSettings.setShowAds(context, rad.purchaseState != 0);   // purchase state = 0 indicates purchased
                    Log.v(TAG, "Purchase state for " + rad.productId + ": " + rad.purchaseState);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "processPurchases() failed", e);
        }
        return purchases;
    }

    /**
     * A mutable box shared between queryPurchases2 and its callback.
     */
    static class PurchaseHolder {
        Map<String, Purchase> purchases;

        private PurchaseHolder() {}
    }
}

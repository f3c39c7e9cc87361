// Stand-in for the Play store's billing service (the store side of IInAppBillingService, API
// version 3). This host has no Play store app: the start program and tests hand this object to
// Robolectric as the service bound for the billing intent. It knows the app's two products and
// answers unpaid; only a test's own call to markPurchased makes a product owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-process Play store billing service with the products remove_ads (one-time, "inapp") and
 * enhanced_search (subscription, "subs"). Register it in a test with
 * <pre>
 * StoreStandIn store = new StoreStandIn(application);
 * Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *         StoreStandIn.bindIntent(), StoreStandIn.COMPONENT, store);
 * </pre>
 * and mark a purchase with store.markPurchased("remove_ads").
 */
public class StoreStandIn extends IInAppBillingService.Stub {

    private static final String TAG = "StoreStandIn";

    /** Action of the store's billing service, as the app binds it. */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /** Package of the store. */
    public static final String STORE_PACKAGE = "com.android.vending";
    /** Component name the service is registered under. */
    public static final ComponentName COMPONENT =
            new ComponentName(STORE_PACKAGE, "StoreStandIn");
    /** Action of the purchase flow intent in BUY_INTENT. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    /** Extra of the purchase flow intent holding the product id. */
    public static final String EXTRA_PRODUCT_ID = "productId";

    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Map<String, StoreProduct> PRODUCTS = new LinkedHashMap<>();

    static {
        add(new StoreProduct("remove_ads", "inapp", "Remove ads (Jallara News)",
                "Removes the ads from the article lists and from publisher pages", "$1.99"));
        add(new StoreProduct("enhanced_search", "subs", "Enhanced search (Jallara News)",
                "Searches all articles on the server instead of only the loaded list",
                "$0.99"));
    }

    private final Context context;
    private final Set<String> purchased = new LinkedHashSet<>();

    public StoreStandIn(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /**
     * The intent the app binds the billing service with (action and package), for registering.
     */
    public static Intent bindIntent() {
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        return intent;
    }

    /**
     * Makes a known product owned (purchase state 0), as if the test had paid for it.
     */
    public synchronized void markPurchased(String productId) {
        if (!PRODUCTS.containsKey(productId)) {
            throw new IllegalArgumentException("Unknown product: " + productId);
        }
        purchased.add(productId);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String productId : purchased) {
            StoreProduct product = PRODUCTS.get(productId);
            if (!product.type.equals(type)) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("packageName", packageName);
            json.addProperty("productId", productId);
            json.addProperty("purchaseTime", 0L);
            json.addProperty("purchaseState", 0);
            json.addProperty("purchaseToken", "token-" + productId);
            items.add(productId);
            data.add(json.toString());
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                StoreProduct product = PRODUCTS.get(sku);
                if (product == null || !product.type.equals(type)) {
                    continue;
                }
                JsonObject json = new JsonObject();
                json.addProperty("productId", product.productId);
                json.addProperty("type", product.type);
                json.addProperty("price", product.price);
                json.addProperty("title", product.title);
                json.addProperty("description", product.description);
                details.add(json.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle result = new Bundle();
        StoreProduct product = PRODUCTS.get(sku);
        if (product == null || !product.type.equals(type)) {
            Log.w(TAG, "getBuyIntent: no " + type + " product " + sku);
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        if (purchased.contains(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return result;
        }
        Intent intent = new Intent(PURCHASE_ACTION);
        intent.putExtra(EXTRA_PRODUCT_ID, sku);
        intent.putExtra("type", type);
        intent.putExtra("packageName", packageName);
        intent.putExtra("developerPayload", developerPayload);
        // One request code per product, so the pending intents of different products stay apart.
        int requestCode = new ArrayList<>(PRODUCTS.keySet()).indexOf(sku);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", pendingIntent);
        return result;
    }

    private static void add(StoreProduct product) {
        PRODUCTS.put(product.productId, product);
    }

    /**
     * One product the store sells.
     */
    private static final class StoreProduct {

        final String productId;
        final String type;
        final String title;
        final String description;
        final String price;

        StoreProduct(String productId, String type, String title, String description,
                String price) {
            this.productId = productId;
            this.type = type;
            this.title = title;
            this.description = description;
            this.price = price;
        }
    }
}

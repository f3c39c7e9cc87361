package com.jallara.news.billing.gplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Connection to the Play store's in-app billing service (billing API version 3). Once the service
 * is connected the callback is told on a new thread, as its queries block; every query logs its
 * errors and answers null or an empty result when there is no service or the call fails.
 */
public class BillingServiceConnection implements ServiceConnection {

    private static final String TAG = "BillingServiceConnection";

    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String STORE_PACKAGE = "com.android.vending";
    static final int API_VERSION = 3;
    static final String TYPE_INAPP = "inapp";
    static final String TYPE_SUBS = "subs";
    static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Told once the billing service is connected; called off the main thread.
     */
    public interface Callback {
        void onConnectionReady(BillingServiceConnection connection);
    }

    private final Callback callback;
    private final Gson gson = new Gson();
    private volatile IInAppBillingService service;
    private volatile String packageName;
    private boolean bound;

    public BillingServiceConnection(Callback callback) {
        this.callback = callback;
    }

    /**
     * Binds the store's billing service; returns false when it cannot be bound.
     */
    public synchronized boolean bindService(Context context) {
        if (context == null) {
            return false;
        }
        packageName = context.getPackageName();
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        try {
            // Even a failed bind leaves the connection registered, so it is unbound later.
            bound = true;
            boolean result = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!result) {
                Log.w(TAG, "Billing service not available");
            }
            return result;
        } catch (SecurityException e) {
            bound = false;
            Log.e(TAG, "Not allowed to bind the billing service", e);
            return false;
        }
    }

    /**
     * Unbinds the billing service; does nothing when it is not bound.
     */
    public synchronized void unbindService(Context context) {
        service = null;
        if (!bound || context == null) {
            return;
        }
        bound = false;
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Billing service was not bound", e);
        }
    }

    public boolean isConnected() {
        return service != null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        if (service == null) {
            Log.e(TAG, "No billing service behind " + name);
            return;
        }
        Log.v(TAG, "Billing service connected: " + name);
        if (callback != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionReady(BillingServiceConnection.this);
                }
            }, "BillingServiceConnection").start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.v(TAG, "Billing service disconnected: " + name);
        service = null;
    }

    /**
     * Returns the purchases of one-time products and subscriptions by product id, or null when the
     * service is not connected.
     */
    public Map<String, Purchase> getPurchases() {
        IInAppBillingService billing = service;
        if (billing == null) {
            Log.e(TAG, "getPurchases: billing service not connected");
            return null;
        }
        Map<String, Purchase> purchases = new HashMap<>();
        queryPurchases(billing, TYPE_INAPP, purchases);
        queryPurchases(billing, TYPE_SUBS, purchases);
        return purchases;
    }

    private void queryPurchases(IInAppBillingService billing, String type,
            Map<String, Purchase> purchases) {
        try {
            Bundle result = billing.getPurchases(API_VERSION, packageName, type, null);
            int response = result.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "getPurchases(" + type + ") failed with response " + response);
                return;
            }
            for (String json : result.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                Purchase purchase = gson.fromJson(json, Purchase.class);
                purchases.put(purchase.productId, purchase);
            }
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "getPurchases(" + type + ") failed", e);
        }
    }

    /**
     * Returns the details of the given products, one-time ones first, then subscriptions, each
     * parsed into the given type; a Product also learns whether it is a subscription.
     */
    public <T> List<T> getProducts(List<String> skus, Class<T> type) {
        List<T> products = new ArrayList<>();
        IInAppBillingService billing = service;
        if (billing == null) {
            Log.e(TAG, "getProducts: billing service not connected");
            return products;
        }
        queryProducts(billing, skus, TYPE_INAPP, type, products);
        queryProducts(billing, skus, TYPE_SUBS, type, products);
        return products;
    }

    private <T> void queryProducts(IInAppBillingService billing, List<String> skus,
            String productType, Class<T> type, List<T> products) {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        try {
            Bundle result = billing.getSkuDetails(API_VERSION, packageName, productType, query);
            int response = result.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "getSkuDetails(" + productType + ") failed with response " + response);
                return;
            }
            for (String json : result.getStringArrayList("DETAILS_LIST")) {
                T product = gson.fromJson(json, type);
                if (product instanceof Product) {
                    ((Product) product).subscription = TYPE_SUBS.equals(productType);
                }
                products.add(product);
            }
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "getSkuDetails(" + productType + ") failed", e);
        }
    }

    /**
     * Asks the store for the purchase flow of a product; returns its Bundle with BUY_INTENT, or
     * null when the service is not connected or the call fails.
     */
    public Bundle getBuyIntent(Product product) {
        IInAppBillingService billing = service;
        if (billing == null || product == null) {
            Log.e(TAG, "getBuyIntent: billing service not connected");
            return null;
        }
        String type = product.subscription ? TYPE_SUBS : TYPE_INAPP;
        String developerPayload = UUID.randomUUID().toString();
        try {
            Bundle result = billing.getBuyIntent(API_VERSION, packageName, product.productId, type,
                    developerPayload);
            int response = result.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "getBuyIntent(" + product.productId + ") failed with response "
                        + response);
            }
            return result;
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "getBuyIntent(" + product.productId + ") failed", e);
            return null;
        }
    }
}

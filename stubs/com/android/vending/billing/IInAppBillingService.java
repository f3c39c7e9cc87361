// Stand-in for the Play store's in-app billing service interface
// (com.android.vending.billing.IInAppBillingService, billing API version 3), with only the methods
// this app calls (com.jallara.news.billing.gplay.BillingServiceConnection). The interface belongs to
// the Play store app, which this host does not have; the store's side is the in-process StoreStandIn.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's billing service as the app sees it once bound.
 */
public interface IInAppBillingService extends IInterface {

    /**
     * Returns the owned products of one type ("inapp" or "subs"): RESPONSE_CODE and
     * INAPP_PURCHASE_DATA_LIST, a list of purchase JSON strings.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Returns RESPONSE_CODE and DETAILS_LIST, product detail JSON strings for the ids in the
     * skusBundle's ITEM_ID_LIST that are of the given type.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /**
     * Returns RESPONSE_CODE and, when it is 0, BUY_INTENT: the PendingIntent of the purchase flow.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * Binder side of the service. Only in-process use is supported: asInterface hands back the
     * local object, as a generated AIDL stub does for a binder of the same process.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service behind the binder, or null when there is none in this process.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the store's in-app billing service interface (version 3), not the store's own
 * AIDL-generated class: only the calls IabHelper makes, with a Stub for an in-process service and
 * no Parcel marshalling.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface that the store's billing service binds as. Answers come back in bundles under the
 * version-3 keys (RESPONSE_CODE, DETAILS_LIST, BUY_INTENT, INAPP_PURCHASE_ITEM_LIST,
 * INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST, INAPP_CONTINUATION_TOKEN).
 */
public interface IInAppBillingService extends IInterface {

    /** Returns 0 if the given API version and item type are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type)
            throws RemoteException;

    /** Returns the details of the SKUs listed under ITEM_ID_LIST in skusBundle. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** Returns a bundle holding the PendingIntent (BUY_INTENT) of the store's purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /** Returns the owned items of the given type, from the given continuation token on. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** A Binder for a billing service living in the same process. */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service behind the binder, or null for a null binder or one that is not an
         * in-process billing service.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null in this stub, while an AIDL-generated Stub
            // wraps such a binder in a proxy that forwards each call across processes.
            return iin instanceof IInAppBillingService ? (IInAppBillingService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

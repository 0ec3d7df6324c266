/*
 * Binds to the store's billing service, checks that it supports in-app products, then answers
 * inventory queries on a worker thread and runs purchases through an activity result. startSetup
 * must finish successfully before the other calls do useful work, because it sets setupDone and
 * service. queryInventoryAsync takes a snapshot of that state, and launchPurchaseFlow checks it. A
 * purchase spans two calls: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult consumes them once and reports the outcome. The private query methods turn
 * every failure into an IabException with a response code, which becomes the IabResult a listener
 * sees, and dispose unbinds and clears all shared state.
 */
package com.pritador.twentyfortyeight.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3) through a bound service. Results are
 * always delivered on the main thread. Where no billing service binds, setup finishes with response
 * 3 (billing unavailable) and later operations report failures to their listeners.
 */
public class IabHelper {

    /**
     * Passed as the version argument of every service call; isBillingSupported is asked about this
     * version during setup.
     */
    private static final int API_VERSION = 3;
    /**
     * Every call passes this item type, so only in-app products are ever queried or bought.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Billing response codes.
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported only when the purchase screen returns RESULT_CANCELED.
     */
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Used whenever there is no usable service: the bind failed, asInterface gave null, or setup
     * is not done.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The generic failure for remote exceptions, JSON that fails to parse and unexpected activity
     * results.
     */
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // Keys of the billing service's bundles.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /**
     * While a purchases bundle carries a non-empty value under this key, queryPurchases asks again
     * with it for the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * The key under which querySkuDetails passes the requested SKUs in its query bundle.
     */
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";

    /** Called when setup finishes, successfully or not. */
    public interface OnIabSetupFinishedListener {
        /**
         * Receives response 0 only after the service bound and isBillingSupported returned 0; each
         * failure path calls it with a non-zero code instead.
         */
        void onIabSetupFinished(IabResult result);
    }

    /** Called with the owned purchases, and then with the products' details. */
    public interface QueryInventoryFinishedListener {
        /**
         * Both methods get the same Inventory, and one query failing does not stop the other, so
         * inv may hold purchases but no details, or the reverse.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);

        void onQuerySkuDetailsFinished(IabResult result, Inventory inv);
    }

    /** Called when a purchase finishes; purchase is null unless the result is a success. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The application context, which supplies the package name for every service call and is the
     * context that binds and unbinds.
     */
    private final Context context;
    /** Kept as given; purchases are not verified against it. */
    private final String base64PublicKey;
    /**
     * Bound to the main looper, so results posted by queryInventoryAsync reach listeners on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept so that dispose can unbind; it is null when bindService failed or after dispose.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set when the service connects and cleared on disconnect or dispose; it is called only after
     * setupDone, apart from the snapshot in queryInventoryAsync.
     */
    private IInAppBillingService service;
    /**
     * True only after isBillingSupported returned 0; a disconnect or dispose resets it, so later
     * purchases fail with response 3.
     */
    private boolean setupDone;
    /**
     * Written only on the main thread: set when work starts, and cleared by the posted query
     * result, a purchase result or a failed send.
     */
    private boolean asyncInProgress;

    /** The request code and listener of the running purchase, if any. */
    private int purchaseRequestCode;
    /**
     * A non-null listener marks a running purchase: handleActivityResult ignores results while it
     * is null and clears it, so each purchase is reported once.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeping the application context rather than the one given means the helper does not hold
        // on to an activity passed in.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service and checks that it supports in-app products. The listener is
     * called on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // bindService only starts the connection; setup is completed later, in onServiceConnected.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface wraps the binder in a proxy; a null proxy counts as billing
                // unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Any non-zero answer is passed to the listener unchanged, so the listener
                    // sees the service's own code.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(),
                            ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Billing v3 is not supported."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                            "Remote exception while setting up in-app billing."));
                    return;
                }
                // Set before the listener runs, so the listener can start a query or a purchase
                // straight away.
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, later purchases fail with response 3 and later queries see a
                // null service; a query already running keeps the reference it took.
                setupDone = false;
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package limits the bind to the store's own app.
        intent.setPackage("com.android.vending");
        // On failure the listener is called synchronously, before startSetup returns, with
        // response 3.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Nothing was bound, so dispose has nothing to unbind.
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** True while an inventory query or a purchase is running. */
    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Queries the owned purchases and the details of the given SKUs off the main thread. Both
     * results are posted back to the main thread: first onQueryInventoryFinished, then
     * onQuerySkuDetailsFinished, with the same inventory.
     */
    public void queryInventoryAsync(final List<String> skus,
            final QueryInventoryFinishedListener listener) {
        // Set on the calling thread before the worker starts, so isAsyncInProgress is already true
        // when this method returns.
        asyncInProgress = true;
        // A snapshot taken on the calling thread: before setup or after dispose it is null, and
        // both queries then report response 3 without calling the service.
        final IInAppBillingService billingService = setupDone ? service : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new inventory for each call, filled by both queries and handed to both
                // callbacks.
                final Inventory inv = new Inventory();
                IabResult purchasesResult;
                IabResult detailsResult;
                // Each query has its own try, so a failure in the first still lets the details
                // query run.
                try {
                    queryPurchases(billingService, inv);
                    purchasesResult = new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Inventory refresh successful.");
                } catch (IabException e) {
                    purchasesResult = e.getResult();
                }
                try {
                    querySkuDetails(billingService, skus, inv);
                    detailsResult = new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Sku details refresh successful.");
                } catch (IabException e) {
                    detailsResult = e.getResult();
                }

                final IabResult finalPurchasesResult = purchasesResult;
                final IabResult finalDetailsResult = detailsResult;
                // The worker touches the inventory no more after this post, and the listener reads
                // it on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the callbacks run, so a listener may start another query
                        // or a purchase from inside them.
                        asyncInProgress = false;
                        listener.onQueryInventoryFinished(finalPurchasesResult, inv);
                        listener.onQuerySkuDetailsFinished(finalDetailsResult, inv);
                    }
                });
            }
        }, "IabHelper").start();
    }

    /**
     * Asks the billing service for a buy intent and starts it for result with the given request
     * code; the result comes back through {@link #handleActivityResult}. A failure before the store
     * screen starts is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Checked before any service call, so service is not used unless setup succeeded.
        if (!setupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A bundle without a response code counts as 0 here.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored only once the buy intent came back with 0, so handleActivityResult matches
            // only results of a screen this call started.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            asyncInProgress = true;
            // The empty fill-in intent and zero flags send the pending intent exactly as the
            // service built it.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The send failed after the state was stored, so the state is rolled back; otherwise a
            // later result with this request code would call the listener a second time.
            purchaseListener = null;
            asyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            // This exception comes from getBuyIntent, before any state was stored, so there is
            // nothing to roll back.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Handles the result of the store's purchase screen. Returns false, and does nothing, unless
     * the request code is that of the running purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, if a purchase started with request code 5 and a result for code 7 arrives,
        // this returns false and the purchase keeps waiting; a result after dispose also returns
        // false.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the purchase is reported once and the listener may
        // start a new one.
        purchaseListener = null;
        asyncInProgress = false;

        // A null intent is treated like a result without extras.
        Bundle extras = data == null ? null : data.getExtras();
        // Cancel is checked first, so a canceled screen reports response 1 whatever its extras
        // hold.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "Purchase canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || extras == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Unknown purchase response."), null);
        } else if (getResponseCode(extras) != BILLING_RESPONSE_RESULT_OK) {
            // The service's own non-zero code is passed on, as in setup.
            listener.onIabPurchaseFinished(new IabResult(getResponseCode(extras),
                    "Problem purchasing item."), null);
        } else if (extras.getString(INAPP_PURCHASE_DATA) == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "No purchase data in the result."), null);
        } else {
            try {
                Purchase purchase = new Purchase(extras.getString(INAPP_PURCHASE_DATA));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Success."), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                        "Failed to parse purchase data."), null);
            }
        }
        // True for every result that matched the running purchase, failures included.
        return true;
    }

    /** Unbinds from the billing service. The helper cannot be used afterwards. */
    public void dispose() {
        // Cleared first, so a purchase started afterwards fails with response 3 instead of using
        // the dropped service.
        setupDone = false;
        // A null connection means the bind failed or dispose already ran, so a second dispose does
        // not unbind again.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        // Dropping the listener makes a late activity result return false without any callback.
        purchaseListener = null;
    }

    /** Adds the owned in-app purchases to the inventory, following continuation tokens. */
    private void queryPurchases(IInAppBillingService billingService, Inventory inv)
            throws IabException {
        // Runs on the worker thread, with the service reference captured by queryInventoryAsync.
        if (billingService == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
        }
        try {
            // A null token asks for the first page; each later call passes the token that the
            // previous page returned.
            String continuationToken = null;
            do {
                Bundle owned = billingService.getPurchases(API_VERSION, context.getPackageName(),
                        ITEM_TYPE_INAPP, continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error querying owned items.");
                }
                ArrayList<String> purchaseDataList =
                        owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                // Inventory is keyed by SKU, so a SKU seen again on a later page replaces the
                // earlier purchase.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    inv.addPurchase(new Purchase(purchaseDataList.get(i)));
                }
                // The loop ends when this token is null or empty.
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            // Purchases added to inv before the failure stay there, and the caller still hands inv
            // to the listener.
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR,
                    "Remote exception while querying owned items.", e);
        } catch (JSONException e) {
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR,
                    "Failed to parse purchase data.", e);
        }
    }

    /** Adds the details of the given SKUs, as far as the store lists them, to the inventory. */
    private void querySkuDetails(IInAppBillingService billingService, List<String> skus,
            Inventory inv) throws IabException {
        if (billingService == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
        }
        Bundle query = new Bundle();
        // The SKUs are copied into a new ArrayList because the bundle stores ArrayList values.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(skus));
        try {
            // One call asks for all SKUs at once.
            Bundle details = billingService.getSkuDetails(API_VERSION, context.getPackageName(),
                    ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying sku details.");
            }
            ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
            // Only entries in the returned list are added, so a requested SKU that the store
            // leaves out has no details in the inventory.
            for (int i = 0; i < detailsList.size(); i++) {
                inv.addSkuDetails(new SkuDetails(detailsList.get(i)));
            }
        } catch (RemoteException e) {
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR,
                    "Remote exception while querying sku details.", e);
        } catch (JSONException e) {
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR,
                    "Failed to parse sku details.", e);
        }
    }

    /** Reads RESPONSE_CODE, which the service may store as an int or a long; absent means 0. */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle.get(RESPONSE_CODE);
        // Casting to Number reads both Integer and Long values; for example, a stored Long 0
        // yields 0.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }
}

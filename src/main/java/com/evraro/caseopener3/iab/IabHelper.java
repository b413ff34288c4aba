/*
 * startSetup binds the billing service and must report success before the other operations, which
 * check mSetupDone through startAsync. Only one operation runs at a time: startAsync sets
 * mAsyncInProgress, and the flag is cleared when a query's posted task runs, when a purchase
 * launch fails, or when handleActivityResult takes the matching request code. The request code,
 * item and listener are kept from launchPurchaseFlow until handleActivityResult, so the activity
 * must pass its results on. dispose unbinds and resets every field.
 */
package com.evraro.caseopener3.iab;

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

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API 3): set-up, the query of owned items and the
 * purchase flow. Listeners are called later on the main thread. A purchase counts only when the
 * service reports the item owned; purchase signatures are not checked.
 */
public class IabHelper {
    /**
     * Used by IabResult.isFailure; the negative codes below are this class's own and are kept
     * apart from the service's codes.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_NOT_OWNED = -1003;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    private final Context mContext;
    /**
     * All listener calls go through this main-looper handler, and dispose removes any that are
     * still queued.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when binding failed or after dispose; dispose unbinds only when it is set.
     */
    private ServiceConnection mServiceConn;
    private IInAppBillingService mService;
    private boolean mSetupDone;
    private boolean mAsyncInProgress;

    /**
     * Kept by launchPurchaseFlow for handleActivityResult; a null mPurchaseListener means no
     * purchase is waiting.
     */
    private int mRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key would check purchase signatures. None is checked: ownership is asked of the
     * billing service instead, so the key is not used.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the helper holds no activity; bindService and
        // unbindService both use it.
        mContext = context.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface gives null for a null binder, and the response then stays billing
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION,
                                mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an OK response marks setup done; every other outcome, a remote exception
                // included, leaves startAsync throwing IllegalStateException.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "In-app billing not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, startAsync throws until a new setup succeeds.
                mService = null;
                mSetupDone = false;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // A false return means no service matched; the listener still gets a result, posted to the
        // handler like the other listener calls.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            mHandler.post(() -> listener.onIabSetupFinished(new IabResult(
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on device.")));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // This throws before anything is queued, so the flag is set only when the posted task will
        // clear it.
        startAsync("queryInventory");
        mHandler.post(() -> {
            // The flag is cleared before the listener runs, so the listener may start the next
            // operation.
            mAsyncInProgress = false;
            try {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Inventory refresh successful."), new Inventory(queryOwnedSkus()));
            } catch (IabException e) {
                // On failure the inventory is null, so listeners must check the result first.
                listener.onQueryInventoryFinished(e.getResult(), null);
            }
        });
    }

    /**
     * Opens the store's buy screen for the item; its result comes through handleActivityResult().
     * When the store offers no buy screen, the listener gets the failure.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // On this path the flag stays set until handleActivityResult receives this request
            // code.
            if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                mRequestCode = requestCode;
                mPurchasingSku = sku;
                mPurchaseListener = listener;
                // The store's screen reports to the activity's onActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
            // A zero code with no intent becomes IABHELPER_BAD_RESPONSE (-1002); a response of 5
            // is passed on as 5.
            failure = new IabResult(
                    response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Unable to buy item.");
        } catch (RemoteException | IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start purchase flow.");
        }
        // Failure paths clear the flag before the listener runs, so the caller can retry.
        mAsyncInProgress = false;
        final IabResult result = failure;
        mHandler.post(() -> listener.onIabPurchaseFinished(result, null));
    }

    /**
     * Ends the purchase flow started with this request code; other request codes are not ours and
     * give false. The item counts as bought only when the billing service then reports it owned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A mismatched request code leaves the pending purchase in place to wait for its own
        // result.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared first, so a second delivery of the same result returns false.
        mPurchaseListener = null;
        mAsyncInProgress = false;

        IabResult result;
        Purchase purchase = null;
        // Any result code other than RESULT_OK, a back press included, is reported as a user
        // cancel (code 1).
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
        } else {
            try {
                // The returned intent data is never read; the service is asked for owned items
                // again, so an item owned before this flow also counts as success.
                if (queryOwnedSkus().contains(mPurchasingSku)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                    purchase = new Purchase(mPurchasingSku);
                } else {
                    result = new IabResult(IABHELPER_NOT_OWNED, "Item not owned after purchase.");
                }
            } catch (IabException e) {
                result = e.getResult();
            }
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        // The listener runs later; returning true tells the activity the result was consumed here.
        mHandler.post(() -> listener.onIabPurchaseFinished(finalResult, finalPurchase));
        return true;
    }

    /**
     * Unbinds the service and drops pending callbacks. Throws, after that, when a purchase flow was
     * still waiting for its result, which is then lost.
     */
    public void dispose() throws IabAsyncInProgressException {
        // This is read before the reset because the throw below needs it after cleanup.
        boolean purchasing = mPurchaseListener != null;
        // Removes every queued listener call, posted setup and query results included, so none
        // fires after dispose.
        mHandler.removeCallbacksAndMessages(null);
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mAsyncInProgress = false;
        mPurchaseListener = null;
        if (purchasing)
            throw new IabAsyncInProgressException("Disposed during a purchase flow.");
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        // This is an unchecked exception, unlike the in-progress one that callers must catch.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up: " + operation);
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Another operation is in progress: " + operation);
        mAsyncInProgress = true;
    }

    /**
     * Runs synchronously; it is called from the posted query task and from handleActivityResult.
     */
    private ArrayList<String> queryOwnedSkus() throws IabException {
        if (mService == null)
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Not connected.");
        try {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            ArrayList<String> skus = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            // A missing list on an OK response becomes IABHELPER_BAD_RESPONSE; a non-OK code is
            // passed through.
            if (response != BILLING_RESPONSE_RESULT_OK || skus == null)
                throw new IabException(
                        response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                        "Error querying owned items.");
            // Only the item ids are read from the bundle.
            return skus;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception in query.", e);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}

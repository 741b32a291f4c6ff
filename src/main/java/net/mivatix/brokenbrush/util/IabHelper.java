/*
 * Binds Google Play's In-app Billing v3 service and routes every query, consumption and purchase
 * through it. startSetup binds the service, and mService is set only when the connection arrives,
 * so the other calls need setup to have finished. Queries and consumptions pass through runAsync,
 * which counts them in mAsyncOperations and queues them on one background thread. Each one ends in
 * finishAsync, which posts to the main thread to lower the count, call its listener and dispose if
 * disposeWhenFinished was waiting. A purchase flow is held in mPurchaseListener and mRequestCode
 * until handleActivityResult matches its request code, and checkNotBusy reads both the count and
 * the flow.
 */
package net.mivatix.brokenbrush.util;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Speaks Google Play's In-app Billing v3 service for in-app products: binds it, queries the
 * inventory, runs the purchase flow and consumes purchases. A purchase counts only when its
 * signature matches the app's public key.
 *
 * Queries and consumptions run one after another on a background thread, and their listeners are
 * called on the main thread. A query or a purchase flow cannot start while another operation runs.
 */
public class IabHelper {
    /**
     * Google Play's codes are not negative, and getResponseCode treats a missing code as this one.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, which keeps them apart from Google Play's response
     * codes in IabResult.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final String TAG = "IabHelper";
    /**
     * Every service call passes this API version and the "inapp" type, so subscriptions are never
     * queried or bought.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Binding and unbinding both go through this application context, so they do not depend on the
     * activity that built the helper.
     */
    private final Context mContext;
    private final String mPackageName;
    private final String mSignatureBase64;
    /**
     * Posts from finishAsync land here, which is why query and consume listeners run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued work one task at a time in submission order, so a consume queued
     * behind a query starts only after the query returns.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private boolean mDebugLog = false;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // Touched on the main thread only.
    private int mAsyncOperations = 0;
    /**
     * Set when disposeWhenFinished finds work still counted; finishAsync then disposes once the
     * count reaches zero.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * The SKUs last asked for with details, reused by the one-argument queryInventoryAsync.
     */
    private List<String> mItemSkus;

    // The purchase flow waiting for its activity result.
    private int mRequestCode;
    /**
     * Non-null exactly while a launched purchase flow waits for its activity result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPackageName = ctx.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds Google Play's billing service and checks that it supports in-app products. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Android calls ServiceConnection methods on the main thread, so this check and
                // the setup listener run there.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // A response of 0 means the service supports in-app products for this package
                    // at API version 3.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    result = new IabResult(response, "In-app billing v3 support");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
                }
                logDebug(result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The setup listener is not told; later calls find mService null.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires on newer Android
        // versions.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound; the
            // listener hears code 3 at once, from inside startSetup.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service."));
        }
    }

    /** Queries the owned purchases and, with querySkuDetails, moreItemSkus' details. No subscriptions are sold. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws before anything is counted or remembered, so a refused call leaves mItemSkus and
        // the count untouched.
        checkNotBusy("queryInventory");
        if (querySkuDetails) {
            // Only a query with details replaces the list, so a purchases-only query keeps the
            // SKUs that an earlier query asked for.
            mItemSkus = moreItemSkus;
        }
        // Runs on the executor thread, where the blocking service calls are made.
        runAsync(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                result = queryPurchases(inventory);
                // Details are asked for only after a successful purchases query, so a failed one
                // returns its own code with no details.
                if (result.isSuccess() && querySkuDetails) {
                    result = querySkuDetails(inventory, moreItemSkus);
                }
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON refreshing inventory.");
            }
            final IabResult finalResult = result;
            // The inventory goes to the listener even on failure, holding whatever was added
            // before the failing step.
            finishAsync(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        });
    }

    /** Queries again what the last query with SKU details asked for, so prices stay known. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // After queryInventoryAsync(true, [a, b], …), this asks for the prices of a and b again;
        // if no such query ran, mItemSkus is null and only purchases are queried.
        queryInventoryAsync(mItemSkus != null, mItemSkus, null, listener);
    }

    /** Consumes an owned purchase, after the operations already queued. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // No busy check here, so a consume can queue behind a running query; while it is counted,
        // a new query or purchase flow is refused.
        runAsync(() -> {
            IabResult result;
            try {
                // The service's answer becomes the result code unchanged, 0 meaning consumed.
                int response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
                result = new IabResult(response, "Consuming " + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
            }
            final IabResult finalResult = result;
            finishAsync(() -> listener.onConsumeFinished(purchase, finalResult));
        });
    }

    /** Shows Google Play's purchase screen for sku; its answer comes to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotBusy("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            // Google Play may leave the code out of the bundle, which getResponseCode reads as OK.
            int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Both are stored before the purchase screen starts, so handleActivityResult can
                // match the answer however soon it arrives.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // An empty fill-in intent and zero flags send the pending intent as Google Play
                // built it.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // A SendIntentException comes after the listener was stored; clearing it stops
            // checkNotBusy from refusing every later operation.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Could not start the purchase flow: " + e);
        }
        logDebug(result);
        // A flow that never started is reported at once with a null purchase, on the caller's
        // thread.
        listener.onIabPurchaseFinished(result, null);
    }

    /** Ends the waiting purchase flow with the screen's answer; false for any other result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller treat results of other requests itself, and an answer
        // that arrives with no flow waiting is ignored.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the listener can launch another purchase flow
        // without checkNotBusy throwing.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // Cancel is tested first, so a cancelled screen counts as the user's cancel even with null
        // data; RESULT_OK with null data is an unknown response.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // An intent without RESPONSE_CODE counts as OK, so the signature check alone decides
            // such a purchase.
            int response = getResponseCode(data.getExtras().get("RESPONSE_CODE"));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug(result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Releases the billing service once the operations that run have finished. */
    public void disposeWhenFinished() {
        // Work still counted defers the release to finishAsync; with none counted the service is
        // released now.
        if (mAsyncOperations > 0) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        // Work already queued still runs, but the executor refuses new tasks, so runAsync cannot
        // be used after dispose.
        mExecutor.shutdown();
    }

    private void checkNotBusy(String operation) throws IabAsyncInProgressException {
        // Either a counted query or consume, or a purchase flow awaiting its result, blocks a new
        // query or flow.
        if (mAsyncOperations > 0 || mPurchaseListener != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while another operation runs.");
        }
    }

    private void runAsync(Runnable work) {
        // Counted on the calling thread before the work is queued, so the decrement in finishAsync
        // can never come first.
        mAsyncOperations++;
        mExecutor.execute(work);
    }

    /** Called by the background work: runs the listener on the main thread. */
    private void finishAsync(final Runnable callListener) {
        mHandler.post(() -> {
            // Lowered before the listener runs, so a listener whose operation was the only one
            // counted can start a new query at once.
            mAsyncOperations--;
            callListener.run();
            // A pending dispose waits until the last counted listener has run.
            if (mAsyncOperations == 0 && mDisposeAfterAsync) {
                dispose();
            }
        });
    }

    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // Google Play pages only past a hundred or so purchases, more than the three products make.
        Bundle owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned.get("RESPONSE_CODE"));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists pair up by index; a purchase whose signature fails is left out with a
        // warning, and the result stays successful.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                inventory.addPurchase(new Purchase(purchaseDataList.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification failed. Not adding item.");
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> skus)
            throws RemoteException, JSONException {
        // Nothing to look up: success without a service call, and the inventory keeps no details.
        if (skus == null || skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKU details asked for.");
        }
        Bundle query = new Bundle();
        // putStringArrayList needs an ArrayList, so any List the caller passed is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details.get("RESPONSE_CODE"));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Google Play gives the response code as an int or a long, and leaves it out for OK. */
    private static int getResponseCode(Object code) {
        // Google Play may send an Integer or a Long, and Number.intValue reads either; for example
        // a Long 7 gives 7 and a missing code gives 0.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /** Checks Google Play's SHA1withRSA signature of signedData (both may be null) against the app's key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // A fresh Signature and key are built for each check, so the background query and a
            // purchase result on the main thread never share one.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private void logDebug(IabResult result) {
        // Results are logged only when debug logging is on; results with no listener to report
        // them also go unlogged then.
        if (mDebugLog) {
            Log.d(TAG, result.toString());
        }
    }
}

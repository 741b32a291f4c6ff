/*
 * Implements the store backend on the Amazon in-app purchasing library. onCreate sets the SKU
 * prefix, loads saved totals and registers a listener. Each onResume then requests user data,
 * product data and past purchases, and the answers arrive asynchronously in StoreManagerListener.
 * Receipts from new purchases and from the purchase history go through handleReceipt, which grants
 * each receipt once, saves the totals and reports the outcome to native code.
 */
package net.mivatix.brokenbrush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StoreManagerAmazon extends StoreManager {

    static final String TAG = "StoreManagerAmazon";

    /**
     * Static and false until a product data request succeeds, and never set back to false.
     */
    private static boolean mCanMakePurchases = false;

    /**
     * Holds the products from the last successful product request, keyed by prefixed SKU, and
     * stays null before that.
     */
    private Map<String, Product> mProducts;

    private String currentUserId = null;
    private String currentMarketplace = null;

    /**
     * A store SKU is the package name, a dot and the short SKU. It is set in onCreate, which must
     * run before any purchase or price lookup uses it.
     */
    static String SKU_PREFIX = "";

    @Override
    public void onCreate() {
        // Skus are prefixed with the package name
        SKU_PREFIX = AppActivity.getContext().getPackageName() + ".";

        // Totals are loaded before the listener is registered, so receipts handled later add to
        // the saved counts instead of being overwritten by them.
        loadData();

        PurchasingService.registerListener(AppActivity.getInstance(), new StoreManagerListener());
    }

    public Context getContext() {
        return AppActivity.getInstance();
    }

    @Override
    public void onResume() {
        // Fetch user data
        try {
            // Each request is guarded separately so one failure doesn't stop the others, and every
            // answer comes back through the listener.
            PurchasingService.getUserData();
        } catch (Throwable e) {
            Log.e(TAG, "Failed to get purchasing service user data, with error " + e.getMessage());
        }

        // Fetch products
        Set<String> productSkus = new HashSet<>();
        productSkus.add(SKU_PREFIX + SKU_HINTS1);

        // Only the "blue" flavor requests the unlock, while hints1 is requested in every flavor.
        if (BuildConfig.FLAVOR.equals("blue")) {
            productSkus.add(SKU_PREFIX + SKU_UNLOCK);
        }

        try {
            PurchasingService.getProductData(productSkus);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to get purchasing service product data, with error " + e.getMessage());
        }

        // Fetch existing purchases
        try {
            // This runs on every resume, and the receipt-id flag in handleReceipt stops receipts
            // that were already granted from counting again.
            PurchasingService.getPurchaseUpdates(false);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to get purchasing service purchase data, with error " + e.getMessage());
        }
    }

    private void launchPurchase(String inApp) {
        try {
            PurchasingService.purchase(inApp);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to start purchase, with error " + e.getMessage());
        }
    }

    /**
     * Grants a receipt's item at most once per receipt id, using a flag in the activity's own
     * preferences, then confirms fulfillment and reports success. A receipt seen again skips the
     * grant but is still confirmed and reported. Null or cancelled receipts are ignored with no
     * callback, and any exception is logged with no outcome sent.
     */
    private void handleReceipt(Receipt receipt) {
        try {
            if (receipt ==  null || receipt.isCanceled()) {
                return;
            }

            final String PREFERENCE_RECEIPT = "amazon-fulfilled-" + receipt.getReceiptId();
            boolean fulfilled = AppActivity.getInstance().getPreferences(Context.MODE_PRIVATE).getBoolean(PREFERENCE_RECEIPT, false);

            if (!fulfilled) {
                String sku = receipt.getSku();
                // SKUs are compared ignoring case. An unknown SKU is reported as unavailable and
                // as a failed purchase, and no flag is stored for it.
                if (sku.equalsIgnoreCase(SKU_PREFIX + SKU_HINTS1)) {
                    mPurchasedHints1++;
                } else if (sku.equalsIgnoreCase(SKU_PREFIX + SKU_HINTS4)) {
                    mPurchasedHints4++;
                } else if (sku.equalsIgnoreCase(SKU_PREFIX + SKU_UNLOCK)) {
                    mPurchasedUnlock = true;
                } else {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);

                    onPurchaseFailed();

                    return;
                }

                saveData();

                SharedPreferences.Editor spe = AppActivity.getInstance().getPreferences(Context.MODE_PRIVATE).edit();

                spe.putBoolean(PREFERENCE_RECEIPT, true);
                spe.apply();
            }

            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

            onPurchaseSucceeded();
        } catch (Throwable e) {
            Log.e(TAG, "Failed to grant purchase, with error " + e.getMessage());
        }
    }

    @Override
    public String instanceGetStoreName() {
        return "Amazon";
    }

    @Override
    public boolean instanceCanMakePurchases() {
        return mCanMakePurchases;
    }

    @Override
    public void instanceMakePurchase(String inApp) {
        // Callers pass the short SKU, such as "hints1", and the prefix is added here and in price
        // lookups.
        launchPurchase(SKU_PREFIX + inApp);
    }

    @Override
    public String instanceGetPurchasePrice(String inApp) {
        if (mProducts != null) {
            Product product = mProducts.get(SKU_PREFIX + inApp);
            if (product != null) {
                return product.getPrice();
            }
        }
        return "";
    }

    private class StoreManagerListener implements PurchasingListener {
        private static final String TAG = "StoreManagerListener";

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            switch (response.getRequestStatus()) {
                case FAILED:
                    break;
                case SUCCESSFUL:
                    currentUserId = response.getUserData().getUserId();
                    currentMarketplace = response.getUserData().getMarketplace();
                    break;
                case NOT_SUPPORTED:
                    break;
            }
        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    // A failed or unsupported request leaves the map and mCanMakePurchases
                    // unchanged, so prices and purchases stay unavailable until a later resume
                    // succeeds.
                    mProducts = response.getProductData();
                    mCanMakePurchases = true;
                    onProductsFetchedSucceeded();
                    break;
                case FAILED:
                    break;
                case NOT_SUPPORTED:
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    for (final Receipt receipt : response.getReceipts()) {
                        handleReceipt(receipt);
                    }
                    // Receipts come in pages, and while more remain the next page is requested and
                    // arrives back in this same method.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    break;
                case FAILED:
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                // An item that is already owned goes through handleReceipt like a new purchase,
                // and a null receipt is ignored there.
                case ALREADY_PURCHASED:
                    handleReceipt(response.getReceipt());
                    break;
                case INVALID_SKU:
                case FAILED:
                    onPurchaseFailed();
                    break;
            }
        }
    }
}

/*
 * Drives the Amazon store path by calling the Appstore SDK listener's response methods directly,
 * as if answers had arrived. launchAmazon starts the app with the Appstore as installer, so
 * StoreManager chooses Amazon. AppstoreRequests shadows two static PurchasingService calls and
 * records them in sent, so tests can check which requests were made. Each test then checks what
 * reached NativeGame.received, the recorded requests and the hint totals saved in preferences.
 */
package net.mivatix.brokenbrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;

import host.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the listener that the app registered with the Appstore SDK the answers the Appstore would
 * send. Purchase update and fulfillment requests are recorded instead of sent; the SDK's late FAILED
 * answers to the others change nothing that a test looks at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AmazonStoreTest.AppstoreRequests.class,
        instrumentedPackages = "com.amazon.device.iap.PurchasingService")
public class AmazonStoreTest extends StoreTestBase {
    /**
     * The Appstore SKUs carry this prefix, while StoreManager is asked about the bare names such
     * as "hints1".
     */
    static final String PREFIX = "net.mivatix.brokenbrush.";
    static final UserData USER = new UserDataBuilder().setUserId("user").setMarketplace("US").build();

    @Implements(PurchasingService.class)
    public static class AppstoreRequests {
        /**
         * Static, because the shadow's static methods and the test both reach it; launchAmazon
         * empties it before each test.
         */
        static final List<String> sent = new CopyOnWriteArrayList<>();

        @Implementation
        protected static RequestId getPurchaseUpdates(boolean reset) {
            sent.add("getPurchaseUpdates");
            return new RequestId();
        }

        @Implementation
        protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
            // Recorded as receipt and result, for example "r1 FULFILLED".
            sent.add(receiptId + " " + result);
        }
    }

    private PurchasingListener appstore;

    @Before
    public void launchAmazon() {
        // The Appstore's package as installer makes StoreManager pick the Amazon store, as
        // installerChoosesTheStore checks.
        launch("com.amazon.venezia");
        appstore = com.amazon.device.iap.internal.d.e().a();
        // Emptied after launch so that requests made during startup do not count in the tests'
        // expected lists.
        AppstoreRequests.sent.clear();
    }

    private static Receipt receipt(String id, String sku, boolean cancelled) {
        // Setting a cancel date marks the receipt as cancelled; the type is consumable for every
        // SKU.
        return new ReceiptBuilder().setReceiptId(id).setSku(PREFIX + sku).setProductType(ProductType.CONSUMABLE)
                .setPurchaseDate(new Date()).setCancelDate(cancelled ? new Date() : null).build();
    }

    private void purchase(PurchaseResponse.RequestStatus status, Receipt receipt) {
        appstore.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(status).setUserData(USER).setReceipt(receipt).build());
    }

    @Test
    public void productDataMakesPurchasesPossible() throws Exception {
        // Purchases stay impossible until product data has arrived.
        assertFalse(StoreManager.canMakePurchases());
        appstore.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setUnavailableSkus(Set.of())
                .setProductData(Map.of(PREFIX + "hints1", new ProductBuilder().setSku(PREFIX + "hints1")
                        .setProductType(ProductType.CONSUMABLE).setTitle("Hints").setDescription("40 hints")
                        .setSmallIconUrl("icon").setPrice("$0.99").build())).build());
        awaitCallbacks(1);

        assertTrue(StoreManager.canMakePurchases());
        assertEquals("$0.99", StoreManager.getPurchasePrice("hints1"));
        // "unlock" came without product data, so its price is the empty string.
        assertEquals("", StoreManager.getPurchasePrice("unlock"));
        assertEquals(List.of(FETCHED), NativeGame.received);
    }

    @Test
    public void receiptsAreGrantedOnceAndAlwaysFulfilled() throws Exception {
        // The cases in order are a new receipt, the same receipt again, two more products, an
        // unknown SKU, a cancelled receipt and two failed responses with no receipt.
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r1", "hints1", false));
        purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, receipt("r1", "hints1", false));
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r2", "hints4", false));
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r3", "unlock", false));
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r4", "coins", false));
        purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r5", "hints1", true));
        purchase(PurchaseResponse.RequestStatus.INVALID_SKU, null);
        purchase(PurchaseResponse.RequestStatus.FAILED, null);
        // Eight responses give seven callbacks, as the received list shows.
        awaitCallbacks(7);

        assertEquals(List.of(SUCCEEDED, SUCCEEDED, SUCCEEDED, SUCCEEDED, FAILED, FAILED, FAILED), NativeGame.received);
        // r1 is fulfilled for both of its answers but hints1 is saved once, the coins receipt is
        // reported unavailable, and the cancelled r5 is not fulfilled.
        assertEquals(List.of("r1 FULFILLED", "r1 FULFILLED", "r2 FULFILLED", "r3 FULFILLED", "r4 UNAVAILABLE"),
                AppstoreRequests.sent);
        // hints1 gives 40, hints4 gives 200 and unlock gives 20, so each product is granted once
        // and the second r1 and the cancelled r5 add nothing.
        assertEquals(40 + 200 + 20, StoreManager.getPurchasedHints());
        assertEquals(1, app.getSharedPreferences("AppActivity", Context.MODE_PRIVATE).getInt("hints1", 0));
    }

    @Test
    public void purchaseUpdatesArePagedWhileMoreRemain() {
        // The first page says more receipts remain and the second says none do.
        for (boolean hasMore : new boolean[] {true, false}) {
            appstore.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                    .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(USER)
                    .setReceipts(List.of(receipt(hasMore ? "r1" : "r2", "hints4", false))).setHasMore(hasMore).build());
        }

        // The first page's receipt is fulfilled before the next page is asked for, and the last
        // page asks for nothing more.
        assertEquals(List.of("r1 FULFILLED", "getPurchaseUpdates", "r2 FULFILLED"), AppstoreRequests.sent);
        assertEquals(2 * 200, StoreManager.getPurchasedHints());
    }
}

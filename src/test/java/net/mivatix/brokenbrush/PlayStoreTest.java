/*
 * Drives the Google Play store path through IabHelper with the test's billing service. launchPlay
 * starts the app with Google Play as installer and waits until purchases are possible. useTestKey
 * swaps in a helper that trusts PaidBillingService.KEYS, so signed purchases can verify. Purchase
 * answers are fed to AppActivity.onActivityResult, and the tests check NativeGame.received, saved
 * preferences and the hint totals.
 */
package net.mivatix.brokenbrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import host.LaunchApp;
import host.NativeGame;

import net.mivatix.brokenbrush.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreTest extends StoreTestBase {
    static final Intent UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    private StoreManagerPlay launchPlay() throws Exception {
        launch("com.android.vending");
        assertTrue(LaunchApp.waitFor(StoreManager::canMakePurchases, 5000));
        return (StoreManagerPlay) StoreManager.getInstance();
    }

    /** Gives the store a helper that trusts the test's key, as the app's helper trusts the app's. */
    private void useTestKey(StoreManagerPlay store) throws Exception {
        // The old helper is released first, unbinding its service once no work is counted.
        store.mHelper.disposeWhenFinished();
        String key = Base64.getEncoder().encodeToString(PaidBillingService.KEYS.getPublic().getEncoded());
        store.mHelper = new IabHelper(app, key);
        store.mHelper.startSetup(result -> assertTrue(result.isSuccess()));
        // Idling the main looper runs the queued service connection, so the setup listener has run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerPurchase(String sku, java.security.KeyPair keys) throws Exception {
        String[] purchase = PaidBillingService.signedPurchase(sku, keys.getPrivate());
        // The intent carries no RESPONSE_CODE, which getResponseCode reads as OK, so the signature
        // alone decides the outcome.
        AppActivity.getInstance().onActivityResult(StoreManagerPlay.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]));
    }

    @Test
    public void productsArePricedAfterSetupAndAfterPlayReportsUpdates() throws Exception {
        StoreManagerPlay store = launchPlay();
        assertEquals(List.of(FETCHED), NativeGame.received);

        // The broadcast starts a query, so a second query while it runs must throw; two callbacks
        // are setup's FETCHED and this query's.
        store.receivedBroadcast();
        assertThrows(IabHelper.IabAsyncInProgressException.class,
                () -> store.mHelper.queryInventoryAsync(store.mGotInventoryListener));
        awaitCallbacks(2);

        // "coins" has no details from Google Play, so its price is empty and the string ends in a
        // space.
        assertEquals("$0.99 $3.99 $1.99 ", StoreManager.getPurchasePrice("hints1") + " "
                + StoreManager.getPurchasePrice("hints4") + " " + StoreManager.getPurchasePrice("unlock") + " "
                + StoreManager.getPurchasePrice("coins"));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnknownSkuFails() throws Exception {
        launchPlay();
        AppActivity activity = AppActivity.getInstance();
        NativeGame.received.clear();

        StoreManager.makePurchase("unlock");
        assertEquals(StoreManagerPlay.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A result with another request code is left alone, so only the cancel ends the flow and
        // reports the purchase as cancelled.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onActivityResult(StoreManagerPlay.RC_REQUEST, Activity.RESULT_CANCELED, null);
        // "coins" cannot be bought, so the purchase fails without a purchase screen.
        StoreManager.makePurchase("coins");
        awaitCallbacks(2);

        assertEquals(List.of("nativeOnPurchaseCancelled", FAILED), NativeGame.received);
        assertFalse(StoreManager.getPurchasedUnlock());
    }

    @Test
    public void paidUnlockNeedsAMatchingSignatureAndIsSaved() throws Exception {
        useTestKey(launchPlay());
        NativeGame.received.clear();

        StoreManager.makePurchase("unlock");
        // A signature made with OTHER_KEYS fails verification, reported as FAILED with nothing
        // unlocked; the same purchase signed by KEYS then succeeds.
        answerPurchase("unlock", PaidBillingService.OTHER_KEYS);
        assertFalse(StoreManager.getPurchasedUnlock());
        StoreManager.makePurchase("unlock");
        answerPurchase("unlock", PaidBillingService.KEYS);
        awaitCallbacks(2);

        assertEquals(List.of(FAILED, SUCCEEDED), NativeGame.received);
        assertTrue(app.getSharedPreferences("AppActivity", Context.MODE_PRIVATE).getBoolean("unlock", false));
    }

    @Test
    public void ownedPurchasesAreRestoredOnceWhenPlayReportsThem() throws Exception {
        PaidBillingService play = new PaidBillingService(app);
        play.own("hints1");
        play.own("hints4");
        play.own("unlock");
        LaunchApp.registerPlayBilling(app, play);

        StoreManagerPlay store = launchPlay();
        // Signed with the test's key, which the app's key does not match.
        assertEquals(0, StoreManager.getPurchasedHints());

        useTestKey(store);
        app.sendBroadcast(UPDATED);
        awaitCallbacks(5);
        app.sendBroadcast(UPDATED);
        // The second broadcast brings only another FETCHED, so no purchase is granted twice.
        awaitCallbacks(6);

        // Index 0 is launch's FETCHED; then the first update's query and its three grants, then
        // the second query.
        assertEquals(List.of(FETCHED, SUCCEEDED, SUCCEEDED, SUCCEEDED, FETCHED), NativeGame.received.subList(1, 6));
        // hints1, hints4 and unlock give 40, 200 and 20, each granted once; the saved counts show
        // hints1 and hints4 once each.
        assertEquals(40 + 200 + 20, StoreManager.getPurchasedHints());
        SharedPreferences saved = app.getSharedPreferences("AppActivity", Context.MODE_PRIVATE);
        assertEquals(2, saved.getInt("hints1", 0) + saved.getInt("hints4", 0));
    }

    @Test
    public void destroyReleasesTheReceiverAndTheService() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        LaunchApp.waitFor(StoreManager::canMakePurchases, 5000);
        assertTrue(shadowOf(app).hasReceiverForIntent(UPDATED));

        controller.pause().stop().destroy();
        // Destroying the activity must unregister the purchase-update receiver and unbind the
        // billing service.
        assertFalse(shadowOf(app).hasReceiverForIntent(UPDATED));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}

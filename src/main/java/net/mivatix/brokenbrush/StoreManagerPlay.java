/*
 * Connects the app's store layer to Google Play in-app billing through IabHelper. onCreate loads
 * saved data and starts setup. When setup succeeds, it registers a receiver for purchase updates
 * and queries the inventory with details for the hint and unlock SKUs. The inventory callback
 * marks purchases as possible, consumes any owned hint purchases so they can be bought again, and
 * restores an owned unlock. The purchase and consume callbacks update the inherited counters, save
 * them and report the outcome. Each callback checks mHelper for null because onDestroy disposes of
 * it and clears it while async work may still be running.
 */
package net.mivatix.brokenbrush;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.mivatix.brokenbrush.util.IabBroadcastReceiver;
import net.mivatix.brokenbrush.util.IabHelper;
import net.mivatix.brokenbrush.util.IabResult;
import net.mivatix.brokenbrush.util.Inventory;
import net.mivatix.brokenbrush.util.Purchase;
import net.mivatix.brokenbrush.util.SkuDetails;

public class StoreManagerPlay extends StoreManager
    implements IabBroadcastReceiver.IabBroadcastListener {
  /**
   * Passed to launchPurchaseFlow as the request code for the purchase activity, whose result comes
   * back through handleActivityResult.
   */
  static final int RC_REQUEST = 10001;

  // debug
  static final String TAG = "StoreManagerPlay";

  /**
   * Static, so once the first inventory query succeeds it stays true for the rest of the process;
   * instanceCanMakePurchases returns it.
   */
  private static boolean mCanMakePurchases = false;
  /**
   * Holds the last successful inventory and is static like the flag above; it stays null until a
   * query succeeds, and the price lookup then returns an empty string.
   */
  private static Inventory mInventory;

  // The helper object
  IabHelper mHelper = null;

  // Provides purchase notification while this app is running
  IabBroadcastReceiver mBroadcastReceiver = null;

  // Internal handling
  // Listener that's called when we finish querying the items and subscriptions we own
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          try {
            // have we been disposed of in the meantime? If so, quit.
            if (mHelper != null) {
              // A failed query changes nothing, so any earlier inventory and the purchase flag
              // stay as they were.
              if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
              } else {
                mCanMakePurchases = true;
                mInventory = inventory;

                // new products
                onProductsFetchedSucceeded();

                // consume consumables
                List<String> consumables = new ArrayList<String>();
                consumables.add("hints1");
                if ("blue".equals("blue")) consumables.add("hints4");
                // Owned consumables are only consumed here; each hint count goes up later, in
                // mConsumeFinishedListener, after the consume succeeds.
                for (String c : consumables) {
                  Purchase purchase = inventory.getPurchase(c);
                  if (purchase != null && verifyDeveloperPayload(purchase)) {
                    mHelper.consumeAsync(inventory.getPurchase(c), mConsumeFinishedListener);
                  }
                }

                // update unlock purchase
                if ("blue".equals("blue")
                    && !mPurchasedUnlock
                    && inventory.hasPurchase("unlock")) {
                  // Only moves false to true, so a repeated inventory query does not report the
                  // same unlock twice.
                  mPurchasedUnlock = true;
                  onPurchaseSucceeded();
                }
              }
            }
          } catch (final Exception e) {
            // Exceptions are logged and kept here, so a problem in this handler does not reach the
            // helper that called it.
            Log.d(TAG, "Exception: onQueryInventoryFinished: " + e);
          }
        }
      };

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
      new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
          try {
            // have we been disposed of in the meantime? If so, quit.
            if (mHelper != null) {
              if (result.isFailure()) {
                // A user cancel is reported apart from other failures, so the store layer can
                // treat it differently.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                  onPurchaseCancelled();
                } else {
                  onPurchaseFailed();
                }
              } else if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                onPurchaseFailed();
              } else {
                // Only the unlock SKU is completed here; a hint purchase is counted only when a
                // later inventory query consumes it.
                if (purchase.getSku().equals("unlock")) {
                  mPurchasedUnlock = true;
                  saveData();
                  onPurchaseSucceeded();
                }
              }
            }
          } catch (final Exception e) {
            Log.d(TAG, "Exception: onIabPurchaseFinished: " + e);
          }
        }
      };

  // Called when consumption is complete
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
      new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
          try {
            // have we been disposed of in the meantime? If so, quit.
            if (mHelper != null) {
              if (result.isSuccess()) {
                // For example, a successful consume of a hints1 purchase adds one to
                // mPurchasedHints1; an unknown SKU changes no counter but is still saved and
                // reported as a success.
                if (purchase.getSku().equals("hints1")) mPurchasedHints1++;
                else if (purchase.getSku().equals("hints4")) mPurchasedHints4++;

                saveData();
                onPurchaseSucceeded();
              } else {
                onPurchaseFailed();
              }
            }
          } catch (final Exception e) {
            Log.d(TAG, "Exception: onConsumeFinished: " + e);
          }
        }
      };

  @Override
  public void onCreate() {
    try {
      // setupBilling returns before setup completes; the outcome arrives later in its setup
      // listener, and failures there are only logged.
      setupBilling();
    } catch (final Exception e) {
      Log.d(TAG, "Exception: Problem setting up in-app billing! " + e);
    }
  }

  @Override
  public void onDestroy() {
    if (mBroadcastReceiver != null) {
      // The receiver is non-null only after setup succeeded and registered it, so it is never
      // unregistered without first being registered.
      AppActivity.getInstance().unregisterReceiver(mBroadcastReceiver);
    }
    if (mHelper != null) {
      // Nulling the helper makes callbacks that are still pending skip their work, because each
      // one checks mHelper first.
      mHelper.disposeWhenFinished();
      mHelper = null;
    }
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // Returns false when there is no helper, so the caller can handle the activity result in
      // another way.
      if (mHelper != null) return mHelper.handleActivityResult(requestCode, resultCode, data);
      else return false;
    } catch (final Exception e) {
      Log.d(TAG, "Exception: Problem handling activity result. " + e);
      return false;
    }
  }

  private void setupBilling() {
    // Saved purchase state is loaded before billing starts, so the inventory callback can compare
    // it with Play's inventory, for example for the unlock.
    loadData();

    String base64EncodedPublicKey = "";
    if ("blue".equals("blue")) {
      base64EncodedPublicKey =
          ""
              + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgmDl7"
              + "M+ddbcNXyCRWwCZC7k4PZSSBPiB/7E6smExPopZY+DiyAcZ3R"
              + "BxuPsx6DsuXfaeN62TGWyoFCTqDF1iYJ8urenFC1Vr6V2ujUT"
              + "z1VdGCXbODHpfLdJZy66T2hwkL1vOFB9KAa6GNHNpzApk8mod"
              + "KnkOhZyV/xk9YMRmBMQbcPJBErXC7EkCLzCryXzKvtUJ76JR1"
              + "ep5Fh1LQ8+2yJguM6KJoymBy/VJTtbx3tmxgDd2qRuSExrpJX"
              + "NBLwn/sK8xt++xlRH7udTJ3J8jD1HaaNY3B7svPmarkc/J/8N"
              + "Ajic1u1OejzP0nLuIkSSPGj0Y92EPA5h1nPwLVq4rpQIDAQAB"
          ;

    } else {
      base64EncodedPublicKey =
          ""
              + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApyQbS"
              + "/CVIqGAOuNOqi6uf66gLo3OTkoexambcip3H28dla0uK5wkD2"
              + "5YUr6U4bLpQcftJ+emtnkf6e1oH0Acqxx0PW2Gn17mzMMN85k"
              + "T3v1k/o/X7Kct9jLYxQ2mambFHlA7iARad5n42DlOvVic7idy"
              + "Ug/tR3WdK4xpvW59LNKcXDTP2svyTz0a4wRVqAeA0yQ1/ttSY"
              + "zh4/Re3BJjeWbhx2kYlGbrgDINoTafU2ceDu/PkMY9I827QDh"
              + "XUOrXoYd0CsTYVv2f/vP/5+X6dhYa/7ar/RBM+vfwl2+rLgmk"
              + "LIRov5Aju5ABvW6GQoDHQNIohOwuEHKTjm//9W/eH2wIDAQAB"
          ;
    }

    // Create the helper, passing it our context and the public key to verify signatures with
    mHelper = new IabHelper(AppActivity.getInstance(), base64EncodedPublicKey);

    // debug logging off
    mHelper.enableDebugLogging(false);

    // Start setup
    mHelper.startSetup(
        new IabHelper.OnIabSetupFinishedListener() {
          @Override
          public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
              Log.d(TAG, "Problem setting up in-app billing: " + result);
            } else {

              // have we been disposed of in the meantime? If so, quit.
              if (mHelper != null) {

                // Listen for purchase updates while the app is running
                mBroadcastReceiver = new IabBroadcastReceiver(StoreManagerPlay.this);
                IntentFilter broadcastFilter =
                    new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                AppActivity.getInstance().registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                List<String> moreSkus = new ArrayList<String>();
                moreSkus.add(SKU_HINTS1);
                // The build flavor picks which SKUs get their details queried; any other flavor
                // asks only for hints1.
                if (BuildConfig.FLAVOR.equals("blue")) {
                  moreSkus.add(SKU_HINTS4);
                  moreSkus.add(SKU_UNLOCK);
                }
                try {
                  // Passing true asks for SKU details as well, which fills the inventory that
                  // instanceGetPurchasePrice reads prices from.
                  mHelper.queryInventoryAsync(true, moreSkus, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                  Log.d(
                      TAG,
                      "Error querying inventory. Another async operation in progress.");
                }
              }
            }
          }
        });
  }

  // IabBroadcastReceiver
  @Override
  public void receivedBroadcast() {
    try {
      // Received a broadcast notification that the inventory of items has changed
      mHelper.queryInventoryAsync(mGotInventoryListener);
    } catch (IabHelper.IabAsyncInProgressException e) {
      Log.d(TAG, "Error querying inventory. Another async operation in progress.");
    }
  }

  // Accepts every purchase; the developer payload is not checked.
  boolean verifyDeveloperPayload(Purchase p) {
    return true;
  }

  /**
   * The result arrives asynchronously through handleActivityResult and mPurchaseFinishedListener;
   * when there is no helper, nothing is launched and no callback follows.
   */
  public void launchPurchase(String inApp) {
    try {
      if (mHelper != null) {
        String payload = "";
        mHelper.launchPurchaseFlow(
            AppActivity.getInstance(), inApp, RC_REQUEST, mPurchaseFinishedListener, payload);
      }
    } catch (final Exception e) {
      Log.d(TAG, "Exception: launchPurchase: " + e);
    }
  }

  //
  // INSTANCE METHODS
  //

  @Override
  public String instanceGetStoreName() {
    return "Google Play";
  }

  @Override
  public boolean instanceCanMakePurchases() {
    // Stays false until an inventory query has succeeded.
    return mCanMakePurchases;
  }

  @Override
  public void instanceMakePurchase(String inApp) {
    launchPurchase(inApp);
  }

  @Override
  public String instanceGetPurchasePrice(String inApp) {
    try {
      if (mInventory != null) {
        SkuDetails skuDetails = mInventory.getSkuDetails(inApp);
        // Returns the price string held in the SKU details; the method returns an empty string
        // when there is no inventory, no details for the SKU, or the lookup throws.
        if (skuDetails != null) return skuDetails.getPrice();
      }
    } catch (final Exception e) {
      Log.d(TAG, "Exception: Problem getting purchase price! " + e);
    }
    return "";
  }
}

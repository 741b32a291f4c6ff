/*
 * Chooses one store backend per process, keeps purchase totals in static fields and passes results
 * to native code. getInstance picks the subclass from the installer package, and the static
 * methods forward calls to it. Subclasses fill the totals through loadData, raise them on
 * purchases and persist them through saveData. They report outcomes with the on* methods, which
 * move to the GL thread before calling native code.
 */
package net.mivatix.brokenbrush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public abstract class StoreManager {

    static final String SKU_HINTS1 = "hints1";
    static final String SKU_HINTS4 = "hints4";
    static final String SKU_UNLOCK = "unlock";

    protected static int mPurchasedHints1 = 0;
    protected static int mPurchasedHints4 = 0;
    protected static boolean mPurchasedUnlock = false;

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static StoreManager mStoreManager = null;

    public static StoreManager getInstance() {
        if (mStoreManager == null) {
            // Determine which store installed the app
            PackageManager packageManager = AppActivity.getContext().getPackageManager();
            String installStore = packageManager.getInstallerPackageName(AppActivity.getContext().getPackageName());

            // If the install store is the amazon store, use a StoreManagerAmazon
            if (installStore != null && installStore.startsWith("com.amazon")) {
                mStoreManager = new StoreManagerAmazon();
            } else {
                mStoreManager = new StoreManagerPlay();
            }
        }
        return mStoreManager;
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * This default lets AppActivity pass every result on to the base activity.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Writes the in-memory totals so that loadData reads them back exactly once. Every prefixed
     * key in both files and the unprefixed keys in "BrokenBrush" are zeroed, and the totals go
     * under the unprefixed keys of "AppActivity". Without the zeroing, counts that loadData merged
     * from the other keys would be added again on the next load.
     */
    void saveData() {
        SharedPreferences.Editor speOld = AppActivity.getInstance()
                .getSharedPreferences("BrokenBrush", Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor speNew = AppActivity.getInstance()
                .getSharedPreferences("AppActivity", Context.MODE_PRIVATE).edit();

        // Package-prefixed keys
        String SKU_PREFIX = AppActivity.getContext().getPackageName() + ".";

        // Clear old data
        speOld.putInt(SKU_PREFIX + SKU_HINTS1, 0);
        speOld.putInt(SKU_PREFIX + SKU_HINTS4, 0);
        speOld.putBoolean(SKU_PREFIX + SKU_UNLOCK, false);
        speNew.putInt(SKU_PREFIX + SKU_HINTS1, 0);
        speNew.putInt(SKU_PREFIX + SKU_HINTS4, 0);
        speNew.putBoolean(SKU_PREFIX + SKU_UNLOCK, false);
        speOld.putInt(SKU_HINTS1, 0);
        speOld.putInt(SKU_HINTS4, 0);
        speOld.putBoolean(SKU_UNLOCK, false);
        speOld.apply();

        // Save new data
        speNew.putInt(SKU_HINTS1, mPurchasedHints1);
        speNew.putInt(SKU_HINTS4, mPurchasedHints4);
        speNew.putBoolean(SKU_UNLOCK, mPurchasedUnlock);
        speNew.apply();
    }

    /**
     * Rebuilds the totals from four places: both files, each with unprefixed and package-prefixed
     * keys. Hint counts are summed with negatives clamped to zero, and the unlock flag is OR-ed.
     * Example: 1 under "hints1" in BrokenBrush and 2 under the prefixed key in AppActivity load as
     * 3. saveData then stores 3 unprefixed in AppActivity and zeroes the rest, so a later load
     * still gives 3.
     */
    void loadData() {
        final SharedPreferences spNew = AppActivity.getInstance()
                .getSharedPreferences("AppActivity", Context.MODE_PRIVATE);
        SharedPreferences spOld = AppActivity.getInstance()
                .getSharedPreferences("BrokenBrush", Context.MODE_PRIVATE);
        String SKU_PREFIX = AppActivity.getContext().getPackageName() + ".";

        // Sum purchases stored under unprefixed keys in both preference files
        mPurchasedHints1 = Math.max(spNew.getInt(SKU_HINTS1, 0), 0);
        mPurchasedHints4 = Math.max(spNew.getInt(SKU_HINTS4, 0), 0);
        mPurchasedUnlock = spNew.getBoolean(SKU_UNLOCK, false);
        mPurchasedHints1 += Math.max(spOld.getInt(SKU_HINTS1, 0), 0);
        mPurchasedHints4 += Math.max(spOld.getInt(SKU_HINTS4, 0), 0);
        mPurchasedUnlock = mPurchasedUnlock || spOld.getBoolean(SKU_UNLOCK, false);

        // Add purchases stored under package-prefixed keys in both preference files
        mPurchasedHints1 += Math.max(spNew.getInt(SKU_PREFIX + SKU_HINTS1, 0), 0);
        mPurchasedHints4 += Math.max(spNew.getInt(SKU_PREFIX + SKU_HINTS4, 0), 0);
        mPurchasedUnlock = mPurchasedUnlock || spNew.getBoolean(SKU_PREFIX + SKU_UNLOCK, false);
        mPurchasedHints1 += Math.max(spOld.getInt(SKU_PREFIX + SKU_HINTS1, 0), 0);
        mPurchasedHints4 += Math.max(spOld.getInt(SKU_PREFIX + SKU_HINTS4, 0), 0);
        mPurchasedUnlock = mPurchasedUnlock || spOld.getBoolean(SKU_PREFIX + SKU_UNLOCK, false);
    }

    public void onProductsFetchedSucceeded() {
        // The native callback is queued on the GL thread, not called on the caller's thread, and
        // the three methods below do the same.
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnProductsFetchedSucceeded();
            }
        });
    }

    public void onPurchaseSucceeded() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchaseSucceeded();
            }
        });
    }

    public void onPurchaseFailed() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchaseFailed();
            }
        });
    }

    public void onPurchaseCancelled() {
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchaseCancelled();
            }
        });
    }

    /**
     * These static entry points forward to the backend picked by getInstance, which creates it on
     * first use.
     */
    public static String getStoreName() {
        return getInstance().instanceGetStoreName();
    }

    public static boolean canMakePurchases() {
        return getInstance().instanceCanMakePurchases();
    }

    public static void makePurchase(String inApp) {
        getInstance().instanceMakePurchase(inApp);
    }

    public static String getPurchasePrice(String inApp) {
        return getInstance().instanceGetPurchasePrice(inApp);
    }

    public static int getPurchasedHints() {
        return getInstance().instanceGetPurchasedHints();
    }

    public static boolean getPurchasedUnlock() {
        return getInstance().instanceGetPurchasedUnlock();
    }

    public String instanceGetStoreName() {
        return "";
    }

    public abstract boolean instanceCanMakePurchases();

    public abstract void instanceMakePurchase(String inApp);

    public abstract String instanceGetPurchasePrice(String inApp);

    /**
     * Each hints1 purchase is worth 40 hints, each hints4 purchase 200, and the unlock 20. For
     * example, two hints1, one hints4 and the unlock give 80 + 200 + 20 = 300.
     */
    public int instanceGetPurchasedHints() {
        return mPurchasedHints1 * 40 + mPurchasedHints4 * 200 + (mPurchasedUnlock ? 20 : 0);
    }

    public boolean instanceGetPurchasedUnlock() {
        return mPurchasedUnlock;
    }

    private static native void nativeOnProductsFetchedSucceeded();

    private static native void nativeOnPurchaseSucceeded();

    private static native void nativeOnPurchaseFailed();

    private static native void nativeOnPurchaseCancelled();
}

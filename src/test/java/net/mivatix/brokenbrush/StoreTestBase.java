package net.mivatix.brokenbrush;

import android.app.Application;

import host.LaunchApp;
import host.NativeGame;
import host.PlayBillingService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Starts each test from a fresh game: no store chosen, and Google Play's stand-in registered. */
public abstract class StoreTestBase {
    /**
     * Callback names as NativeGame records them, for comparing with entries of
     * NativeGame.received.
     */
    static final String SUCCEEDED = "nativeOnPurchaseSucceeded";
    static final String FAILED = "nativeOnPurchaseFailed";
    static final String FETCHED = "nativeOnProductsFetchedSucceeded";

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshGame() throws Exception {
        // These fields are static and so outlive a test within the same JVM.
        setStatic(StoreManager.class, "mStoreManager", null);
        setStatic(StoreManagerPlay.class, "mCanMakePurchases", false);
        setStatic(StoreManagerPlay.class, "mInventory", null);
        setStatic(StoreManagerAmazon.class, "mCanMakePurchases", false);
        setStatic(AppActivity.class, "mActivity", null);
        NativeGame.received.clear();
        LaunchApp.registerPlayBilling(app, new PlayBillingService(app));
    }

    /**
     * The null receiver means name must be a static field, otherwise set throws.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    AppActivity launch(String installer) {
        // The installer is set before setup() runs the activity's create, start and resume, so
        // that code already sees it.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static void awaitCallbacks(int count) throws Exception {
        // count is a total since freshGame, not an increment; after 5000 ms this returns without
        // error even if fewer callbacks arrived.
        LaunchApp.waitFor(() -> NativeGame.received.size() >= count, 5000);
    }
}

/*
 * The start: does the host's part for the game under Robolectric. It installs the app from the
 * chosen store (-Dstore=play|amazon), seeds preferences that an earlier version left
 * (-Dprefs=file:key=value,...), applies -Dqualifiers, registers the Play billing stand-in, launches
 * AppActivity, makes the game's calls in -Dcalls and prints each result, answers Play's purchase
 * screen unpaid, and destroys the activity at the end.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;

import net.mivatix.brokenbrush.AppActivity;
import net.mivatix.brokenbrush.DeviceManager;
import net.mivatix.brokenbrush.StoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private ShadowActivity.IntentSenderRequest mLastScreen;

    /** Answers Google Play's billing bind with service, as the Play Store app would. */
    public static void registerPlayBilling(Application app, IBinder service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                service);
    }

    /** Runs the main looper until done holds or millis pass, and tells whether it holds. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        boolean amazon = "amazon".equals(System.getProperty("store", "play"));
        app.getPackageManager().setInstallerPackageName(app.getPackageName(),
                amazon ? "com.amazon.venezia" : "com.android.vending");
        for (String pref : System.getProperty("prefs", "").split(",")) {
            if (!pref.isEmpty()) {
                String[] fileKey = pref.substring(0, pref.indexOf('=')).split(":", 2);
                String value = pref.substring(pref.indexOf('=') + 1);
                SharedPreferences.Editor editor = app.getSharedPreferences(fileKey[0], Context.MODE_PRIVATE).edit();
                if (value.equals("true") || value.equals("false")) {
                    editor.putBoolean(fileKey[1], Boolean.parseBoolean(value));
                } else {
                    editor.putInt(fileKey[1], Integer.parseInt(value));
                }
                editor.commit();
            }
        }
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        registerPlayBilling(app, new PlayBillingService(app));

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Play answers the product query at once. With no Appstore on the machine, the Appstore SDK
        // answers its three requests FAILED after its retries, about 40 seconds in all.
        waitFor(StoreManager::canMakePurchases, amazon ? 45000 : 5000);

        for (String call : System.getProperty("calls", "").split(",")) {
            String[] parts = call.split(":", 2);
            Object result = switch (parts[0]) {
                case "getStoreName" -> StoreManager.getStoreName();
                case "canMakePurchases" -> StoreManager.canMakePurchases();
                case "getPurchasePrice" -> "\"" + StoreManager.getPurchasePrice(parts[1]) + "\"";
                case "makePurchase" -> makePurchase(controller.get(), parts[1]);
                case "getPurchasedHints" -> StoreManager.getPurchasedHints();
                case "getPurchasedUnlock" -> StoreManager.getPurchasedUnlock();
                case "getDensity" -> DeviceManager.getDensity();
                default -> "unknown call";
            };
            System.out.println(call + " -> " + result);
        }
        controller.pause().stop().destroy();
    }

    /** Starts a purchase, answers a purchase screen unpaid, and waits for the game's callback. */
    private String makePurchase(Activity activity, String sku) throws InterruptedException {
        int before = NativeGame.received.size();
        StoreManager.makePurchase(sku);
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        if (screen != null && screen != mLastScreen) {
            mLastScreen = screen;
            System.out.println("purchase screen for " + sku + " answered unpaid");
            shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        }
        boolean answered = waitFor(() -> NativeGame.received.size() > before, 30000);
        return answered ? NativeGame.received.get(before) : "no answer";
    }
}

/*
 * Stand-in for the game's native library, which is not built here: a Robolectric shadow of the four
 * native callbacks that StoreManager sends to the game. It prints each callback the game receives
 * and keeps them in order.
 */
package host;

import net.mivatix.brokenbrush.StoreManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(StoreManager.class)
public class NativeGame {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private static void receive(String callback) {
        System.out.println("game received " + callback);
        received.add(callback);
    }

    @Implementation
    protected static void nativeOnProductsFetchedSucceeded() {
        receive("nativeOnProductsFetchedSucceeded");
    }

    @Implementation
    protected static void nativeOnPurchaseSucceeded() {
        receive("nativeOnPurchaseSucceeded");
    }

    @Implementation
    protected static void nativeOnPurchaseFailed() {
        receive("nativeOnPurchaseFailed");
    }

    @Implementation
    protected static void nativeOnPurchaseCancelled() {
        receive("nativeOnPurchaseCancelled");
    }
}

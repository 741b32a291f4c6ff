/*
 * Extends the PlayBillingService test class so that it owns purchases signed with a key pair the
 * test generates. own stores a signed purchase under its purchase token, getPurchases adds every
 * stored purchase to the lists the parent class returns, and consumePurchase removes one by its
 * token. signedPurchase builds the purchase JSON with the two fields that Purchase reads and signs
 * it with the same algorithm that IabHelper.verifyPurchase checks.
 */
package net.mivatix.brokenbrush;

import android.content.Context;
import android.os.Bundle;

import host.PlayBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test code only: Google Play's stand-in made paid, owning purchases signed with the test's key. */
class PaidBillingService extends PlayBillingService {
    /**
     * Purchases signed by KEYS verify only against a helper given KEYS' public key; OTHER_KEYS
     * gives a signature that never matches it.
     */
    static final KeyPair KEYS = keyPair();
    static final KeyPair OTHER_KEYS = keyPair();

    /**
     * Keyed by purchase token, "token-" plus the SKU, so consumePurchase finds a purchase by the
     * token that IabHelper sends.
     */
    private final Map<String, String[]> mOwned = new ConcurrentHashMap<>();

    PaidBillingService(Context context) {
        super(context);
    }

    /** The purchase JSON of sku and its signature by key. */
    static String[] signedPurchase(String sku, PrivateKey key) throws Exception {
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        // Standard Base64, the alphabet that android.util.Base64.DEFAULT decodes in
        // verifyPurchase.
        return new String[] {json, Base64.getEncoder().encodeToString(signature.sign())};
    }

    void own(String sku) throws Exception {
        mOwned.put("token-" + sku, signedPurchase(sku, KEYS.getPrivate()));
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
        for (String[] purchase : mOwned.values()) {
            // The parent class's bundle must already hold both lists; each purchase adds its JSON
            // and signature at the same index.
            bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase[0]);
            bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(purchase[1]);
        }
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // An owned token is consumed with code 0; any other token is handled by the parent class.
        return mOwned.remove(purchaseToken) != null ? 0 : super.consumePurchase(apiVersion, packageName, purchaseToken);
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Key generation happens in a static initializer, so a failure becomes an
            // AssertionError instead of a checked exception.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

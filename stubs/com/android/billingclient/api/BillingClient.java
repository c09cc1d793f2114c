// Stand-in for the Play billing library and its store: nothing is listed or owned until
// a test's own call adds it. Answers come later on the main thread; a flow is answered unpaid unless
// that SKU is owned; after endConnection, calls answer SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /// sku -> type
    private static final Map<String, String> sSkuTypes = new HashMap<>();
    private static final Map<String, SkuDetails> sProducts = new HashMap<>();
    /// token -> purchase
    private static final Map<String, Purchase> sOwnedPurchases = new LinkedHashMap<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener mListener;
    private boolean mConnected;

    /**
     * These test hooks are absent from the real library. The store is static, so every client
     * shares it until clearStore.
     */
    public static void addProduct(String skuType, SkuDetails details) {
        sSkuTypes.put(details.getSku(), skuType);
        sProducts.put(details.getSku(), details);
    }

    public static void addOwnedPurchase(String skuType, Purchase purchase) {
        sSkuTypes.put(purchase.getSku(), skuType);
        sOwnedPurchases.put(purchase.getPurchaseToken(), purchase);
    }

    public static void clearStore() {
        sSkuTypes.clear();
        sProducts.clear();
        sOwnedPurchases.clear();
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * Always answers OK without reaching a service, whereas a real setup can fail.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mConnected = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        mConnected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.mSkusList) {
            if (sProducts.containsKey(sku) && params.mSkuType.equals(sSkuTypes.get(sku))) {
                found.add(sProducts.get(sku));
            }
        }
        final BillingResult result = result(BillingResponseCode.OK);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, found);
            }
        });
    }

    /**
     * Shows no purchase screen and never adds a purchase to the store.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> paid = new ArrayList<>();
        for (Purchase purchase : sOwnedPurchases.values()) {
            if (purchase.getSku().equals(params.mSkuDetails.getSku())) {
                paid.add(purchase);
            }
        }
        final BillingResult answer = result(paid.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(answer, paid);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : sOwnedPurchases.values()) {
            if (skuType.equals(sSkuTypes.get(purchase.getSku()))) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), owned);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result = ownedResult(token);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            sOwnedPurchases.remove(token);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = ownedResult(params.getPurchaseToken());
        if (result.getResponseCode() == BillingResponseCode.OK) {
            sOwnedPurchases.get(params.getPurchaseToken()).acknowledge();
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private BillingResult ownedResult(String token) {
        return result(sOwnedPurchases.containsKey(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    private BillingResult result(int responseCode) {
        return new BillingResult(mConnected ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}

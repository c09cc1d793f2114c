/*
 * Connects Google Play Billing to a Unity game. It keeps SKU details and the current purchase
 * state in static maps, turns them into JSON and pushes them to the Unity object "GameController"
 * through UnitySendMessage. setup must run first, because it creates the maps and the
 * BillingManager. When billing setup finishes, the listener starts the SKU query. Each purchases
 * update rebuilds the purchase map, then consumes or acknowledges every purchase in the PURCHASED
 * state. Tokens still in flight are tracked in two maps, and a loading dialog stays up until both
 * are empty.
 */
package com.syritor.billing;

import android.app.Activity;
import android.util.Log;

import ca.fuzzlesoft.JsonCompose;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.eyu.common.dialog.LoadingDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so the singleton only carries the setup, onResume and onDestroy hooks, and
 * the static methods work on whatever the last setup call created.
 */
public class TapBillingManager {
    private final static String TAG = "TapBillingManager";

    /**
     * These strings are method names that UnitySendMessage calls on the GameController object, so
     * they must match the Unity-side receivers.
     */
    private static final String OnSkuDetailsUpdate = "OnSkuDetailsUpdate";
    private static final String OnPurchasesInfoUpdate = "OnPurchasesInfoUpdate";
    private static final String OnPurchaseConsumed = "OnPurchaseConsumed";
    private static final String OnPurchaseAcknowledge = "OnPurchaseAcknowledge";

    private static Activity sActivity;

    private static TapBillingManager sInstance;

    private static BillingManager sBillingManager;

    /**
     * Non-null only while a dialog is shown; showLoadingDialog checks it to avoid stacking
     * dialogs, and hideLoadingDialog resets it to null.
     */
    private static LoadingDialog sLoadingDialog;

    /// token -> skuName
    private static Map<String, String> sConsumingMap;

    /// token -> skuName
    private static Map<String, String> sAcknowledgeMap;

    /**
     * Keyed by SkuDetails.getSku(); purchase refuses any sku missing here, so buying works only
     * after querySkuDetails has filled this map.
     */
    private static Map<String, SkuDetails> sSkuDetailMap;

    /**
     * Maps each sku to a map of isPurchased, isPending and isAcknowledged stored as 0/1 ints; it
     * is rebuilt in full on each onPurchasesUpdated.
     */
    private static Map<String, Object> sPurchaseInfoMap;

    private static UpdateListener sUpdateListener;

    /**
     * Lazy creation with no synchronization, so it expects calls from one thread.
     */
    public static TapBillingManager getInstance() {
        if (sInstance == null) {
            sInstance = new TapBillingManager();
        }
        return sInstance;
    }

    /**
     * Must run before the static methods, since purchase, getSkuDetails and querySkuDetails use
     * the maps without null checks; calling it again replaces the maps and BillingManager and
     * drops all cached state.
     */
    public void setup(Activity activity) {
        sActivity = activity;

        sConsumingMap = new HashMap<>();
        sAcknowledgeMap = new HashMap<>();
        sSkuDetailMap = new HashMap<>();
        sPurchaseInfoMap = new HashMap<>();

        sUpdateListener = new UpdateListener();
        sBillingManager = new BillingManager(sActivity, sUpdateListener);
    }

    /**
     * Re-queries purchases on every resume; this does nothing if setup has not run yet.
     */
    public void onResume() {
        queryPurchases();
    }

    public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        if (sBillingManager != null) {
            sBillingManager.destroy();
        }
    }

    /**
     * Each of the three guards logs and returns without telling Unity, so a refused purchase
     * produces no event at all.
     */
    public static void purchase(String skuName, String developerPayload) {
        if (!sSkuDetailMap.containsKey(skuName)) {
            Log.d(TAG, "SkuDetail not found for sku = "+skuName);
            return;
        }
        // Any entry blocks a new purchase, including a pending purchase or a consumable still
        // waiting for its consume to finish, until onConsumeFinished removes it or a later update
        // rebuilds the map.
        if (sPurchaseInfoMap.containsKey(skuName)) {
            Log.d(TAG, "same purchase exist for sku = "+skuName);
            return;
        }

        String skuType = BillingConstants.getSkuType(skuName);
        if (skuType == null) {
            Log.d(TAG, "unknown skuType for sku = "+skuName);
            return;
        }

        sBillingManager.initiatePurchaseFlow(sSkuDetailMap.get(skuName), developerPayload, skuType);
    }

    /**
     * Returns null if composing throws; the notify methods treat null as nothing to send.
     */
    public static String getPurchaseInfo() {
        try {
            return JsonCompose.compose(sPurchaseInfoMap);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Produces JSON shaped like {"sku":{"price":…,"originalPrice":…,…}}, with one inner object per
     * cached SkuDetails; it returns null on any exception.
     */
    public static String getSkuDetails() {
        try {
            Map<String, Object> infoMap = new HashMap<>();

            for (String sku : sSkuDetailMap.keySet()) {
                SkuDetails skuDetails = sSkuDetailMap.get(sku);

                Map<String, Object> skuDetailMap = new HashMap<>();
                skuDetailMap.put("price", skuDetails.getPrice());
                skuDetailMap.put("originalPrice", skuDetails.getOriginalPrice());
                skuDetailMap.put("subscriptionPeriod", skuDetails.getSubscriptionPeriod());
                skuDetailMap.put("freeTrialPeriod", skuDetails.getFreeTrialPeriod());
                skuDetailMap.put("introductoryPrice", skuDetails.getIntroductoryPrice());
                skuDetailMap.put("introductoryPriceCycles", skuDetails.getIntroductoryPriceCycles());
                skuDetailMap.put("introductoryPricePeriod", skuDetails.getIntroductoryPricePeriod());

                infoMap.put(sku, skuDetailMap);
            }

            return JsonCompose.compose(infoMap);
        } catch (Exception e) {
        }
        return null;
    }

    public static void queryPurchases() {
        if (sBillingManager != null) {
            sBillingManager.queryPurchases();
        }
    }

    // number of sku detail queries still outstanding
    private static int queryCnt;

    /**
     * Clears the cache first, so purchase refuses every sku until responses arrive. queryCnt
     * starts at 2, one for each sku type, and each finished query lowers it by one. For example,
     * INAPP answers first (2→1), then SUBS answers (1→0), and only then is OnSkuDetailsUpdate
     * sent.
     */
    public static void querySkuDetails() {
        sSkuDetailMap.clear();

        queryCnt = 2;
        Runnable onQueryFinished = new Runnable() {
            @Override
            public void run() {
                queryCnt--;

                if (queryCnt == 0) {
                    Log.d(TAG, "querySkuDetails finished, notifySkuDetailsUpdate");
                    notifySkuDetailsUpdate();
                }
            }
        };
        querySomeSkuDetails(BillingConstants.getSkuList(BillingClient.SkuType.INAPP), BillingClient.SkuType.INAPP, onQueryFinished);
        querySomeSkuDetails(BillingConstants.getSkuList(BillingClient.SkuType.SUBS), BillingClient.SkuType.SUBS, onQueryFinished);
    }

    /**
     * Results from both types merge into the shared map; a null or empty list still counts as
     * finished and runs the callback.
     */
    private static void querySomeSkuDetails(List<String> skus, String type, Runnable callback) {
        if (sBillingManager != null) {
            sBillingManager.querySkuDetailsAsync(type, skus, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                    int responseCode = result.getResponseCode();
                    // A non-OK response returns before the callback runs, so queryCnt does not
                    // reach zero and no update is sent for that round.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.w(TAG, "querySomeSkuDetails fail, responseCode = "+responseCode);
                        return;
                    }

                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (SkuDetails detail : skuDetailsList) {
                            Log.d(TAG, "querySomeSkuDetails, sku = "+detail.getSku()+", price = "+detail.getPrice());
                            sSkuDetailMap.put(detail.getSku(), detail);
                        }
                    } else {
                        Log.d(TAG, "you have no skus for type = " + type);
                    }

                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        }
    }

    /**
     * Sends the whole purchase map rather than a change list, so each event carries the full
     * current state.
     */
    private static void notifyPurchasesInfoUpdate() {

        try {
            String skuData = getPurchaseInfo();
            if (skuData != null) {
                dispatchEvent(OnPurchasesInfoUpdate, skuData);
            }
        } catch (Exception e) {
            Log.w(TAG, "notifyPurchasesInfoUpdate, error = ", e);
        }
    }

    private static void notifySkuDetailsUpdate() {
        try {
            String skuData = getSkuDetails();
            if (skuData != null) {
                dispatchEvent(OnSkuDetailsUpdate, skuData);
            }
        } catch (Exception e) {
            Log.w(TAG, "notifySkuDetailsUpdate, error = ", e);
        }
    }

    /**
     * Delivers the value to the Unity GameObject "GameController", calling the method named by the
     * event constant.
     */
    private static void dispatchEvent(String method, String value) {
        UnityPlayer.UnitySendMessage("GameController", method, value);
    }

    /**
     * Posts the work to the UI thread, where the null check keeps a single dialog; nothing is
     * shown if the activity is finishing.
     */
    public static void showLoadingDialog() {
        if (sActivity == null) {
            Log.e(TAG, "activity is null");
            return;
        }

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sLoadingDialog == null && !sActivity.isFinishing()) {
                    sLoadingDialog = new LoadingDialog(sActivity);
                    sLoadingDialog.show();
                }
            }
        });
    }

    /**
     * Unlike showLoadingDialog, this runs on the caller's thread; it clears the reference even if
     * dismiss threw, so a later show can create a new dialog.
     */
    public static void hideLoadingDialog() {
        if (sActivity == null) {
            Log.e(TAG, "activity is null");
            return;
        }

        if (sLoadingDialog != null) {
            try {
                sLoadingDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "hideLoadingDialog Exception", e);
            }
            sLoadingDialog = null;
        }
    }

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            querySkuDetails();
        }

        @Override
        public void onConsumeFinished(String token, BillingResult result) {
            // remove returns null for an unknown token; then sPurchaseInfoMap.remove(null) below
            // removes nothing.
            String sku = sConsumingMap.remove(token);
            Log.d(TAG, "Consumption finished. Purchase token: " + token + ", SKU: " + sku + ", result: " + result);

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful.");
                // Dropping the consumed sku from the map lets purchase() buy that sku again.
                sPurchaseInfoMap.remove(sku);
                notifyPurchasesInfoUpdate();
            } else {
                Log.d(TAG, "Consumption fail.");
            }

            // The dialog is hidden only once no consume or acknowledge is outstanding, whatever
            // the result of this one.
            if (sConsumingMap.size() == 0 && sAcknowledgeMap.size() == 0) {
                hideLoadingDialog();
            }
        }

        @Override
        public void onAcknowledgeFinished(String token, BillingResult result) {
            String sku = sAcknowledgeMap.remove(token);

            Log.d(TAG, "Acknowledge finished. Purchase token: " + token + ", SKU: " + sku + ", result: " + result);

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "AcknowledgePurchase successful.");

                // The entry may be gone if a later update rebuilt the map; in that case no update
                // is sent.
                Map purchaseInfo = (Map) sPurchaseInfoMap.get(sku);
                if (purchaseInfo != null) {
                    purchaseInfo.put("isAcknowledged", 1);
                    notifyPurchasesInfoUpdate();
                }
            } else {
                Log.d(TAG, "AcknowledgePurchase fail.");
            }

            if (sConsumingMap.size() == 0 && sAcknowledgeMap.size() == 0) {
                hideLoadingDialog();
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            List<Purchase> consumingList = new ArrayList<>();
            List<Purchase> acknowledgeList = new ArrayList<>();

            // Full rebuild: any sku not in this list leaves the map, and if two purchases share a
            // sku, the later one's entry wins.
            sPurchaseInfoMap.clear();

            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();

                // Purchases in any other state still get an entry, with isPurchased and isPending
                // both set to 0.
                boolean isPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                boolean isPending = purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;

                int isPurchasedVal = isPurchased ? 1 : 0;
                int isPendingVal = isPending ? 1 : 0;
                int isAcknowledgedVal = purchase.isAcknowledged() ? 1 : 0;

                Map<String, Object> purchaseInfo = new HashMap<>();
                purchaseInfo.put("isPurchased", isPurchasedVal);
                purchaseInfo.put("isPending", isPendingVal);
                purchaseInfo.put("isAcknowledged", isAcknowledgedVal);

                sPurchaseInfoMap.put(sku, purchaseInfo);

                Log.d(TAG, "onPurchasesUpdated, sku = "+sku+", isPurchased = "+isPurchased+", isAcknowledged = "+purchase.isAcknowledged());

                // Only PURCHASED purchases go on to be processed: consumables are consumed and all
                // others are acknowledged. Pending purchases are only logged.
                if (isPurchased) {
                    if (BillingConstants.isConsumableSku(sku)) {
                        consumingList.add(purchase);
                    } else {
                        acknowledgeList.add(purchase);
                    }
                } else if (isPending) {
                    Log.d(TAG, "Received a pending purchase of SKU: " + sku);
                }
            }

            // Unity gets the fresh state before any consume or acknowledge result; each successful
            // result then sends its own further update.
            notifyPurchasesInfoUpdate();

            // The token is recorded before the async call, so onConsumeFinished can map it back to
            // its sku and the empty-map check stays accurate.
            for (Purchase purchase : consumingList) {
                // Consume the purchase.
                sConsumingMap.put(purchase.getPurchaseToken(), purchase.getSku());
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                sBillingManager.consumeAsync(consumeParams);
            }

            // Acknowledge requests are tracked the same way, so onAcknowledgeFinished can set
            // isAcknowledged on the matching sku entry.
            for (Purchase purchase : acknowledgeList) {
                sAcknowledgeMap.put(purchase.getPurchaseToken(), purchase.getSku());

                // Acknowledge the purchase.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                sBillingManager.acknowledgePurchase(acknowledgePurchaseParams);
            }

            // The dialog is requested only when at least one request was issued; the finish
            // callbacks hide it.
            if (consumingList.size() > 0 || acknowledgeList.size() > 0) {
                showLoadingDialog();
            }
        }
    }
}

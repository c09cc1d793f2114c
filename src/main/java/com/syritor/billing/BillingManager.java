/*
 * Wraps a single Play billing client for one activity and passes its answers to a
 * BillingUpdatesListener. The constructor starts connecting at once. An OK setup is announced with
 * onBillingClientSetupFinished and followed by queryPurchases, and an OK purchase flow also ends
 * in queryPurchases, so onPurchasesUpdated is fed only from that query. Consume and acknowledge
 * requests go straight to the client, and their results come back tagged with the purchase token.
 */
package com.syritor.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the billing client and hands what it answers to a BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final static String TAG = "BillingManager";

    /**
     * Consume and acknowledge results carry the purchase token so the receiver can match each
     * result to its request.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult result);

        void onAcknowledgeFinished(String token, BillingResult result);

        /**
         * Gets the owned in-app and subscription purchases together, which may be an empty list.
         */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // setListener(this) routes purchase flow results to onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(TAG, "Billing setup finished, result: " + result);
                // Only an OK setup is passed on; any other result is just logged, and nothing
                // retries the connection.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }
        });
    }

    /// a paid flow is followed by a full query, since the listener rebuilds its purchase info from each list
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.d(TAG, "Purchase flow finished, result: " + result);
        // The purchases handed in are not used, and a cancelled or failed flow triggers nothing.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        }
    }

    /**
     * The answer goes to the caller's listener, not to the BillingUpdatesListener.
     */
    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails, String developerPayload, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(developerPayload)
                .build();
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
        Log.d(TAG, "initiatePurchaseFlow, sku = " + skuDetails.getSku() + ", type = " + skuType + ", result: " + result);
    }

    /// hands on the owned purchases of both types, or nothing when a query fails
    public void queryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        // In-app is queried before subscriptions, so in-app purchases come first in the list. If
        // in-app gives two purchases but the subscription query fails, the two already collected
        // are discarded.
        for (String skuType : new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "queryPurchases fail, responseCode = " + result.getResponseCode());
                return;
            }
            purchases.addAll(result.getPurchasesList());
        }
        mBillingUpdatesListener.onPurchasesUpdated(purchases);
    }

    public void consumeAsync(ConsumeParams params) {
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, result);
            }
        });
    }

    /**
     * params is final so the callback can read its token, since the acknowledge answer carries
     * none of its own, unlike consume's.
     */
    public void acknowledgePurchase(final AcknowledgePurchaseParams params) {
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                mBillingUpdatesListener.onAcknowledgeFinished(params.getPurchaseToken(), result);
            }
        });
    }

    /**
     * Nothing in this class reconnects afterwards.
     */
    public void destroy() {
        mBillingClient.endConnection();
    }
}

// Play billing stand-in; see BillingClient. It is its own builder.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String mPurchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        return this;
    }

    /**
     * Checks nothing; the real builder throws when no token is set.
     */
    public AcknowledgePurchaseParams build() {
        return this;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}

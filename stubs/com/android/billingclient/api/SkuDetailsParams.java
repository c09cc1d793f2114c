// Play billing stand-in; see BillingClient. It is its own builder.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> mSkusList;
    String mSkuType;

    public static SkuDetailsParams newBuilder() {
        return new SkuDetailsParams();
    }

    public SkuDetailsParams setSkusList(List<String> skusList) {
        mSkusList = skusList;
        return this;
    }

    public SkuDetailsParams setType(String type) {
        mSkuType = type;
        return this;
    }

    /**
     * Checks nothing; the real build rejects an unset type or list.
     */
    public SkuDetailsParams build() {
        return this;
    }
}

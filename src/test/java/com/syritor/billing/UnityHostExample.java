/*
 * Walks one session in the order a host would use: list a product, set up, resume, read details,
 * buy, read purchase info and destroy. The main looper is idled after each step so posted billing
 * answers arrive. Nothing is asserted; the UnityPlayer log lines and the printed getter results go
 * to standard output.
 */
package com.syritor.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/// The start: does the Unity game's part on a Robolectric activity and prints what the plug-in answers.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String REMOVE_AD = "com.eyu.game.justshot.removead";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BillingClient.addProduct(BillingClient.SkuType.INAPP, new SkuDetails("{'productId':'" + REMOVE_AD + "','price':'$0.99'}"));
        TapBillingManager.getInstance().setup(Robolectric.buildActivity(Activity.class).setup().get());
        ShadowLooper.idleMainLooper();
        TapBillingManager.getInstance().onResume();
        ShadowLooper.idleMainLooper();
        System.out.println("getSkuDetails() = " + TapBillingManager.getSkuDetails());
        // The store holds no purchase of this SKU, so any flow launched answers USER_CANCELED.
        TapBillingManager.purchase(REMOVE_AD, "player-1");
        ShadowLooper.idleMainLooper();
        System.out.println("getPurchaseInfo() = " + TapBillingManager.getPurchaseInfo());
        TapBillingManager.getInstance().onDestroy();
    }
}

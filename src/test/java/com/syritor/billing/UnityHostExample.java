package com.syritor.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/// The start: does the Unity game's part on a Robolectric activity and prints what the plug-in answers.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String REMOVE_AD = "com.eyu.game.justshot.removead";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BillingClient.addProduct(BillingClient.SkuType.INAPP, new SkuDetails("{'productId':'" + REMOVE_AD + "','price':'$0.99'}"));
        TapBillingManager.getInstance().setup(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        TapBillingManager.getInstance().onResume();
        System.out.println("getSkuDetails() = " + TapBillingManager.getSkuDetails());
        TapBillingManager.purchase(REMOVE_AD, "player-1");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getPurchaseInfo() = " + TapBillingManager.getPurchaseInfo());
        TapBillingManager.getInstance().onDestroy();
    }
}

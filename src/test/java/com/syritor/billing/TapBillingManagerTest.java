/*
 * Drives the TapBillingManager singleton against the static store behind BillingClient.addProduct
 * and addOwnedPurchase, and reads its replies back from the UnityPlayer log. Each test fills the
 * store before or between calls, runs setup with a fresh Robolectric activity, and idles the main
 * looper to run posted billing answers. Replies are picked out by their GameController method
 * name, and their JSON is read per SKU for fields such as price, isPending, isPurchased and
 * isAcknowledged.
 */
package com.syritor.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.eyu.common.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapBillingManagerTest {
    private static final String REMOVE_AD = "com.eyu.game.justshot.removead";
    private static final String INAPP = BillingClient.SkuType.INAPP;
    private static final int PURCHASED = Purchase.PurchaseState.PURCHASED;
    private static final int PENDING = Purchase.PurchaseState.PENDING;
    private static final String PURCHASES = "OnPurchasesInfoUpdate";

    /**
     * The store is static, so without clearing it one test's products and purchases would reach
     * the next.
     */
    @After
    public void clearStore() {
        BillingClient.clearStore();
    }

    private static void setup() {
        TapBillingManager.getInstance().setup(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void listRemoveAd() throws JSONException {
        BillingClient.addProduct(INAPP, new SkuDetails("{'productId':'" + REMOVE_AD + "','price':'$1'}"));
    }

    /**
     * The SKU doubles as the purchase token, so owning a SKU again replaces its earlier purchase
     * in the store.
     */
    private static void own(String type, String sku, int state) throws JSONException {
        BillingClient.addOwnedPurchase(type, new Purchase(
                "{'productId':'" + sku + "','purchaseToken':'" + sku + "','purchaseState':" + state + "}", ""));
    }

    /**
     * Takes each UnityPlayer log line that starts with GameController and the event name, in log
     * order, keeping only the part from its first brace on.
     */
    private static List<String> received(String event) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.startsWith("GameController " + event + " ")) {
                messages.add(item.msg.substring(item.msg.indexOf('{')));
            }
        }
        return messages;
    }

    /**
     * With no reply for the event yet, the index is -1 and get throws, failing the test.
     */
    private static String last(String event) {
        List<String> messages = received(event);
        return messages.get(messages.size() - 1);
    }

    private static int purchaseInfo(String sku, String key) throws JSONException {
        return new JSONObject(last(PURCHASES)).getJSONObject(sku).getInt(key);
    }

    @Test
    public void setupSendsTheSkuDetailsOnceAndTheOwnedPurchasesAndGettersAnswerTheSame() throws JSONException {
        listRemoveAd();
        own(INAPP, REMOVE_AD, PENDING);
        setup();

        // Only one details reply is expected, even though setup ran every queued callback.
        assertEquals(1, received("OnSkuDetailsUpdate").size());
        assertEquals("$1", new JSONObject(last("OnSkuDetailsUpdate")).getJSONObject(REMOVE_AD).getString("price"));
        assertEquals(last("OnSkuDetailsUpdate"), TapBillingManager.getSkuDetails());
        assertEquals(1, purchaseInfo(REMOVE_AD, "isPending"));
        assertEquals(last(PURCHASES), TapBillingManager.getPurchaseInfo());
    }

    @Test
    public void purchaseLaunchesTheFlowAndAPaidOneUpdatesThePurchases() throws JSONException {
        listRemoveAd();
        setup();
        // The SKU is owned only after setup, so the flow finds it and answers OK, and the re-query
        // adds the second purchase reply at index 1.
        own(INAPP, REMOVE_AD, PURCHASED);
        TapBillingManager.purchase(REMOVE_AD, "payload");
        idle();
        assertEquals(1, new JSONObject(received(PURCHASES).get(1)).getJSONObject(REMOVE_AD).getInt("isPurchased"));
    }

    @Test
    public void purchaseIsRefusedWithoutDetailsOrWhenTheSkuIsOwned() throws JSONException {
        // The first purchase has no details listed, and the second finds the SKU already owned, so
        // neither launches a flow. A launched flow would find the owned SKU, answer OK and add a
        // third reply to the two sent by the setups.
        own(INAPP, REMOVE_AD, PENDING);
        setup();
        TapBillingManager.purchase(REMOVE_AD, "payload");
        listRemoveAd();
        setup();
        TapBillingManager.purchase(REMOVE_AD, "payload");
        idle();
        assertEquals(2, received(PURCHASES).size());
    }

    @Test
    public void onResumeConsumesAConsumableAcknowledgesANonConsumableAndLeavesAPendingOneBehindTheDialog() throws JSONException {
        setup();
        own(INAPP, REMOVE_AD, PURCHASED);
        own(BillingClient.SkuType.SUBS, "vip", PURCHASED);
        own(INAPP, "coins", PENDING);
        // Before idling, the latest reply already lists all three purchases, so onResume sent it
        // at once while the consume and acknowledge answers still waited on the looper.
        TapBillingManager.getInstance().onResume();
        assertEquals(1, purchaseInfo(REMOVE_AD, "isPurchased"));
        assertEquals(0, purchaseInfo("vip", "isAcknowledged"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        idle();
        // After idling, the consumable is gone from the reply, the subscription is acknowledged,
        // the pending coins purchase stays pending and the dialog is hidden.
        assertFalse(new JSONObject(last(PURCHASES)).has(REMOVE_AD));
        assertEquals(1, purchaseInfo("vip", "isAcknowledged"));
        assertEquals(1, purchaseInfo("coins", "isPending"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingDialogShowsOnceAndHides() {
        setup();
        TapBillingManager.showLoadingDialog();
        TapBillingManager.showLoadingDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        // The second call shows no new dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(shadowOf(dialog).isCancelable());

        TapBillingManager.hideLoadingDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nothingIsAnsweredAfterOnDestroy() throws JSONException {
        setup();
        TapBillingManager.getInstance().onDestroy();
        own(INAPP, REMOVE_AD, PURCHASED);
        // Only the reply sent at setup is expected; the purchase owned afterwards never shows.
        TapBillingManager.getInstance().onResume();
        idle();
        assertEquals(1, received(PURCHASES).size());
    }

    @Test
    public void billingConstantsListTypeAndTellConsumableSkus() {
        // REMOVE_AD is expected as the only in-app SKU and as consumable, while vip is unknown to
        // BillingConstants.
        assertEquals(Arrays.asList(REMOVE_AD), BillingConstants.getSkuList(INAPP));
        assertEquals(0, BillingConstants.getSkuList(BillingClient.SkuType.SUBS).size());
        assertEquals(INAPP, BillingConstants.getSkuType(REMOVE_AD));
        assertNull(BillingConstants.getSkuType("vip"));
        assertTrue(BillingConstants.isConsumableSku(REMOVE_AD));
        assertFalse(BillingConstants.isConsumableSku("vip"));
    }
}

/*
 * Holds a fixed catalogue of billing product ids grouped by item type ("inapp" or "subs") and
 * answers lookups from it. All state is static and filled in initializer blocks of anonymous
 * subclasses when the class loads. One in-app product is defined and also marked consumable; the
 * subscription map and list are empty.
 */
package com.syritor.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingConstants {
  /**
   * Only stored here; nothing in this class reads it.
   */
  public static final String BASE_64_ENCODED_PUBLIC_KEY =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAphFsCQB84jT7MaLUK0liHy7bqQ1OjJO00Inili+RWFddC4+kPsbI5ZwqKVVAlombJbXPyfhQ7Jce8UXtJ6/lbadPPlXN5ffwWM87stdeDIbbvBGu/w9u1AVp/CqtCHOD985Rpi0FD+Pz55rTAJSoGTGJIAOdLxaUIAKWqCysfzj4T/hQwWUnvycF4/qSW4t4Vza3NzIhXXNpLSyFhjsKb/1oaIUBzRxVkrOx343LMh0dsYcy5MQVGHdvjWyNP7ihy0J0JCegwAlTPyN+rPoH2w0/DCgNDz1Qz2/k9bP1t90U6Mz0+q4An7RtRkZBblO26yN+jbsPpRkUghsFBWSEdQIDAQAB";

  private static final String SKU_RemoveAd = "com.eyu.game.justshot.removead";

  private static final Map<String, String> IN_APP_SKU_Map = new HashMap<String, String>() {
    {
      put(SKU_RemoveAd, "inapp");
    }
  };
  private static final Map<String, String> SUBSCRIPTIONS_SKU_Map = new HashMap<String, String>() {
  };

  private static final List<String> IN_APP_SKUS = new ArrayList<String>() {
    {
      add(SKU_RemoveAd);
    }
  };
  private static final List<String> SUBSCRIPTIONS_SKUs = new ArrayList<String>() {
  };

  private static final List<String> Consumable_SKUS = new ArrayList<String>() {
    {
      add(SKU_RemoveAd);
    }
  };

  public static final List<String> getSkuList(String itemType) {
    // Any type other than "inapp", including null, gets the subscription list, which is empty
    // here; calling equals on the literal keeps a null argument from throwing.
    return "inapp".equals(itemType) ? IN_APP_SKUS : SUBSCRIPTIONS_SKUs;
  }

  public static final String getSkuType(String sku) {
    if (IN_APP_SKU_Map.containsKey(sku)) {
      return "inapp";
    } else if (SUBSCRIPTIONS_SKU_Map.containsKey(sku)) {
      return "subs";
    }
    // Null means the id is in neither map, such as an unknown product id, so callers must handle
    // it.
    return null;
  }

  public static final boolean isConsumableSku(String sku) {
    // Consumability is checked against its own list, separate from the type maps, so an id can be
    // both in-app and consumable, as the one defined here is.
    return Consumable_SKUS.contains(sku);
  }
}

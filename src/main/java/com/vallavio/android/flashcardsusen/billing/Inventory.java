package com.vallavio.android.flashcardsusen.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned in-app items found by an inventory query, by SKU.
 */
public class Inventory {
  Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

  public boolean hasPurchase(String sku) {
    return mPurchaseMap.containsKey(sku);
  }

  void addPurchase(Purchase p) {
    mPurchaseMap.put(p.getSku(), p);
  }
}

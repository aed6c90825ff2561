package com.vallavio.android.flashcardsusen.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned in-app item, read from the purchase data the billing service returns.
 */
public class Purchase {
  String mSku;
  String mOriginalJson;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    mOriginalJson = jsonPurchaseInfo;
    mSku = new JSONObject(mOriginalJson).getString("productId");
  }

  public String getSku() {
    return mSku;
  }

  @Override
  public String toString() {
    return "PurchaseInfo:" + mOriginalJson;
  }
}

package com.vallavio.android.flashcardsusen.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned in-app item, read from the purchase data the billing service returns.
 */
public class Purchase {
  String mOrderId;
  String mSku;
  long mPurchaseTime;
  int mPurchaseState;
  String mOriginalJson;
  String mSignature;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    mOriginalJson = jsonPurchaseInfo;
    JSONObject o = new JSONObject(mOriginalJson);
    mOrderId = o.optString("orderId");
    mSku = o.getString("productId");
    mPurchaseTime = o.optLong("purchaseTime");
    mPurchaseState = o.optInt("purchaseState");
    mSignature = signature;
  }

  public String getSku() {
    return mSku;
  }

  @Override
  public String toString() {
    return "PurchaseInfo:" + mOriginalJson;
  }
}

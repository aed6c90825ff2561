/*
 * Stand-in for the Play Store's in-app billing service (not rebuilt here). It answers unpaid:
 * billing is supported, nothing is owned, and every buy request ends as cancelled by the user.
 * Only a test's own call to reportOwned makes it list an item as owned; such an item is signed
 * with a key made here, which is never the app's key, so the app's signature check refuses it.
 * The start example and the tests register it as the service bound for
 * com.android.vending.billing.InAppBillingService.BIND, as the Play Store would be.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> mOwnedSkus = new ArrayList<String>();
    private final ArrayList<String> mOwnedData = new ArrayList<String>();
    private final ArrayList<String> mOwnedSignatures = new ArrayList<String>();
    private KeyPair mKeyPair;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mOwnedSignatures));
        return answer;
    }

    /** A test's call: from now on the item is listed as owned by the given package. */
    public void reportOwned(String packageName, String sku) throws JSONException, GeneralSecurityException {
        if (mKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeyPair = generator.generateKeyPair();
        }
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "standin." + (mOwnedSkus.size() + 1));
        purchase.put("packageName", packageName);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("purchaseToken", "token." + sku);
        String data = purchase.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeyPair.getPrivate());
        signer.update(data.getBytes());
        mOwnedSkus.add(sku);
        mOwnedData.add(data);
        mOwnedSignatures.add(Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }
}

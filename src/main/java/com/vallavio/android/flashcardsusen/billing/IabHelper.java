/*
 * Wraps the device's in-app billing service for the app. startSetup binds the service and checks
 * that version 3 billing of in-app items is supported; queryInventory, queryInventoryAsync and
 * launchPurchaseFlow are allowed only after that. A purchase started by launchPurchaseFlow ends in
 * the calling activity's onActivityResult, which must pass the result to handleActivityResult;
 * that method matches the stored request code and reports to the stored listener. Owned items and
 * new purchases each go through verifyPurchase before they are reported, and dispose unbinds the
 * service and clears the shared state.
 */
package com.vallavio.android.flashcardsusen.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the Play in-app billing service (API version 3). It binds the service, asks
 * for owned items and runs the purchase flow. Every purchase's signature is checked against the
 * public key given to the constructor; a purchase that fails the check is left out.
 */
public class IabHelper {
  /**
   * Response codes of the billing service; getResponseDesc describes the codes 0 to 8.
   */
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

  /**
   * The helper's own result codes lie at or below this base, so they stay apart from the service's
   * codes; getResponseDesc finds their text at index base minus code, e.g. -1003 at index 3.
   */
  public static final int IABHELPER_ERROR_BASE = -1000;
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  public static final int IABHELPER_USER_CANCELLED = -1005;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
  public static final int IABHELPER_UNKNOWN_ERROR = -1008;

  static final String ITEM_TYPE_INAPP = "inapp";
  static final String TAG = "IabHelper";

  private final Context mContext;
  private final String mSignatureBase64;
  private boolean mDebugLog = false;
  private boolean mSetupDone = false;
  /**
   * Set on connection and cleared on disconnection or dispose; the operations below use it only
   * after checkSetupDone.
   */
  private IInAppBillingService mService;
  private ServiceConnection mServiceConn;
  /**
   * Request code and listener of the latest launchPurchaseFlow, read back in handleActivityResult;
   * a second launch before the first result replaces both.
   */
  private int mRequestCode;
  private OnIabPurchaseFinishedListener mPurchaseListener;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inv);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public IabHelper(Context ctx, String base64PublicKey) {
    // The application context outlives any activity, so binding and unbinding go through one
    // context and no Activity is held.
    mContext = ctx.getApplicationContext();
    mSignatureBase64 = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    mDebugLog = enable;
  }

  /**
   * Binds the billing service and reports, through the listener, whether in-app billing can be
   * used. Without a billing service on the device the listener hears "billing unavailable".
   */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    // Setup may run once; after dispose it may run again, because dispose clears the flag.
    if (mSetupDone) {
      throw new IllegalStateException("IAB helper is already set up.");
    }
    mServiceConn = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // Called on the main thread once the bind succeeds; the listener hears the outcome from
        // here.
        mService = IInAppBillingService.Stub.asInterface(service);
        if (mService == null) {
          listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null));
          return;
        }
        try {
          // Only API version 3 and in-app items are checked; an answer other than OK leaves setup
          // undone but is still passed on.
          int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
          if (response == BILLING_RESPONSE_RESULT_OK) {
            mSetupDone = true;
          }
          listener.onIabSetupFinished(new IabResult(response, null));
        } catch (RemoteException e) {
          listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, null));
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // The service reference is dropped; a reconnection sets it again through
        // onServiceConnected.
        mService = null;
      }
    };

    // The bind intent is limited to the store's package, so only that package's service is bound.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    List<?> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
    // No matching service and a refused bind both end in billing unavailable; mServiceConn is
    // cleared so that dispose does not unbind a connection that was never made.
    if (services == null || services.isEmpty()
        || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
      mServiceConn = null;
      listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null));
    }
  }

  public void dispose() {
    mSetupDone = false;
    if (mServiceConn != null) {
      // Unbinds only when startSetup bound, since unbinding an unknown connection throws.
      mContext.unbindService(mServiceConn);
    }
    mServiceConn = null;
    mService = null;
    mPurchaseListener = null;
  }

  /**
   * Guard at the start of each operation that needs the service; it throws IllegalStateException
   * rather than using a null or unsupported service.
   */
  public void checkSetupDone(String operation) {
    if (!mSetupDone) {
      throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
  }

  /**
   * Blocking query of the owned in-app items. The SKU arguments are accepted for the caller's
   * sake; only ownership is asked for, since the app reads no item details.
   */
  public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
    checkSetupDone("queryInventory");
    Inventory inv = new Inventory();
    try {
      // The service returns owned items in pages; a non-empty continuation token asks for the next
      // page, and a null or empty token ends the loop.
      String continueToken = null;
      do {
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
        // A missing response code counts as OK.
        int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
          throw new IabException(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Data and signatures are paired by index, so lists of unequal length make the whole
        // answer unusable.
        if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
          throw new IabException(IABHELPER_BAD_RESPONSE, "Bad owned items list.");
        }
        for (int i = 0; i < dataList.size(); i++) {
          // A purchase whose signature fails the check is logged and skipped; the query still
          // succeeds with the remaining items.
          if (verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
            // The inventory keys items by SKU, so a later entry with the same SKU replaces an
            // earlier one.
            inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
          } else {
            Log.w(TAG, "Purchase signature verification failed, item not added: " + dataList.get(i));
          }
        }
        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
      } while (!TextUtils.isEmpty(continueToken));
    } catch (RemoteException e) {
      // A failed call and unreadable purchase data both end the whole query; items found on
      // earlier pages are not returned.
      throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
    } catch (JSONException e) {
      throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
    }
    return inv;
  }

  /**
   * Runs queryInventory off the calling thread and hands the result to the listener on the
   * calling thread's looper.
   */
  public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
      final QueryInventoryFinishedListener listener) {
    checkSetupDone("queryInventory");
    // A thread without a looper falls back to the main looper, so the listener runs on a looper
    // thread and not on the worker.
    final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    new Thread(new Runnable() {
      public void run() {
        // Starts as success and is replaced by the exception's result; on failure the inventory
        // passed on is null.
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inv = null;
        try {
          inv = queryInventory(querySkuDetails, moreSkus);
        } catch (IabException ex) {
          result = ex.getResult();
        }
        final IabResult resultToReport = result;
        final Inventory invToReport = inv;
        handler.post(new Runnable() {
          public void run() {
            listener.onQueryInventoryFinished(resultToReport, invToReport);
          }
        });
      }
    }, "iab-query-inventory").start();
  }

  /**
   * Asks the service for a buy intent and starts it for a result with the given request code;
   * the result is to be handed to handleActivityResult. An error answer goes to the listener at
   * once.
   */
  public void launchPurchaseFlow(Activity act, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener, String extraData) {
    checkSetupDone("launchPurchaseFlow");
    // Stored before the service call so that handleActivityResult can match the answer; an error
    // answer below is reported at once and leaves both set.
    mRequestCode = requestCode;
    mPurchaseListener = listener;
    try {
      Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
      // A missing code counts as OK, and a non-numeric one as a bad response.
      int response = getResponseCodeFromBundle(buyIntentBundle);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
        return;
      }
      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
    } catch (RemoteException e) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
    }
  }

  /**
   * Returns false for a request code other than the purchase flow's. Otherwise the answer of the
   * buy screen is read, checked and reported to the purchase listener, and true is returned.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Answers for other request codes are left to the caller and are not checked against setup.
    if (requestCode != mRequestCode) {
      return false;
    }
    checkSetupDone("handleActivityResult");
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    IabResult result;
    Purchase purchase = null;
    if (data == null) {
      result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
    } else {
      // The code may be absent or not a number; both are read as OK here, so resultCode alone then
      // decides.
      Object code = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
      int responseCode = code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      // Case order: an OK result with an OK code needs data, a signature and a passing check; an
      // OK result with another code carries that code, e.g. 7 gives IabResult(7, ...); a cancel
      // maps to -1005; any other result code maps to -1006.
      if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
        if (purchaseData == null || dataSignature == null) {
          result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
        } else if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
          result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
        } else {
          try {
            purchase = new Purchase(purchaseData, dataSignature);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
          } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
          }
        }
      } else if (resultCode == Activity.RESULT_OK) {
        result = new IabResult(responseCode, "Problem purchasing item.");
      } else if (resultCode == Activity.RESULT_CANCELED) {
        result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
      } else {
        result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
      }
    }
    // With no stored listener the result is dropped, but true is still returned, so the caller
    // treats the request as handled.
    if (listener != null) {
      listener.onIabPurchaseFinished(result, purchase);
    }
    return true;
  }

  /**
   * "code:text" for the billing service's response codes and the helper's own negative codes.
   */
  public static String getResponseDesc(int code) {
    // Each text is split on '/' into code:text entries; service codes index the array directly,
    // e.g. 7 gives "7:Item Already Owned".
    String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
        + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    String[] iabHelperMsgs = ("0:OK/-1001:Remote exception during initialization/"
        + "-1002:Bad response received/-1003:Purchase signature verification failed/"
        + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
        + "-1007:Missing token/-1008:Unknown error").split("/");
    // Helper codes: -1005 gives index 5, "-1005:User cancelled"; codes below -1008 run past the
    // table and get the generic text, e.g. -1100.
    if (code <= IABHELPER_ERROR_BASE) {
      int index = IABHELPER_ERROR_BASE - code;
      if (index < iabHelperMsgs.length) {
        return iabHelperMsgs[index];
      }
      return code + ":Unknown IAB Helper Error";
    } else if (code < 0 || code >= iabMsgs.length) {
      return code + ":Unknown";
    }
    return iabMsgs[code];
  }

  private static int getResponseCodeFromBundle(Bundle b) {
    // As with the activity result, an absent code means OK, and a value that is not a number is
    // reported as a bad response.
    Object o = b.get("RESPONSE_CODE");
    if (o == null) {
      return BILLING_RESPONSE_RESULT_OK;
    }
    return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
  }

  /**
   * True only when signature is a valid SHA1withRSA signature of signedData under the key.
   */
  static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
    if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
      return false;
    }
    try {
      byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
      // The key is an X.509-encoded RSA public key in Base64.
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(signedData.getBytes());
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      Log.e(TAG, "Purchase signature could not be checked: " + e);
      return false;
    }
  }
}

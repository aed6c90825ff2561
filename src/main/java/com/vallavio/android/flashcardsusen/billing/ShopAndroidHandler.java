/*
 * Wraps the in-app billing helper for four fixed product ids. It sets up the helper, queries which
 * products the user owns, records the owned ones through FlashCardsApplication and refreshes the
 * current card-sets activity. Setup is asynchronous; when it ends, an inventory query starts, and
 * its listener posts the recording and UI work to the handler given to the constructor.
 * updateCurrActivity supplies the activity and creates the progress dialog that setWaitScreen
 * uses. buyPurchase launches a purchase, and its finish listener re-queries ownership
 * synchronously. onActivityResult must be forwarded so that the helper can complete the purchase
 * flow.
 */
package com.vallavio.android.flashcardsusen.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.vallavio.android.flashcardsusen.CardSetsAbstractActivity;
import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.R;

import java.util.Arrays;

public class ShopAndroidHandler {
  // (arbitrary) request code for the purchase flow
  static final int RC_REQUEST = 1001;

  /**
   * Used for dialogs, toasts and refreshViews; it stays null until updateCurrActivity is called,
   * and alert and buyPurchase need it to be set.
   */
  private CardSetsAbstractActivity mCurrActivity;

  private IabHelper mHelper;

  /**
   * Created in updateCurrActivity; while it is null, setWaitScreen does nothing.
   */
  private ProgressDialog mProgressDialog;

  /**
   * Billing callbacks post their dialog, toast and refresh work through this handler.
   */
  private Handler mHandler;

  /**
   * The last inventory received; null before the first successful query and while a purchase
   * re-query is in progress, so isPurchaseOwned returns false during those times.
   */
  private Inventory mInventory = null;

  // Debug tag, for logging
  static final String TAG = "Flash Cards USEN";
  private final boolean CONSUME_FOR_DEBUG = false;

  public ShopAndroidHandler(Handler uiThread) {
    mHandler = uiThread;
    
    String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkN+7wPNOxP9eK2Mw74qxm72wBLqeVGGmoSk4PfyNYNumr"
        + "0IhzHwsuFZ+7EhFKUmPEWE7/wQhNOrCFiyVj76O2a7AlRyW/tdbvAHLxmFSrnvRcpc6nmqQF9ADp6NdAhVTfvWL7hBQg"
        + "TF1+pNBjtoEpa3y2XtvuDlcZOhrgfTTnwYvKvr/I0Bv0C9qL2IH3VvB6apg818hz3/HeEXKWRs2vGFoht8xdVCw3aLSIX"
        + "QZ1L+6vA7VEJYw1PpSOOKfM9Rbw/Nr9+PQQrG0HVCiEU6boDpIcyvc4GhtqF9edAoIj5Kx9VFbKC/xPVz87Qo5izpmqQn"
        + "bt4HYJC/P21vlrR+wVQIDAQAB";

    // Create the helper, passing it our context and the public key to verify signatures with
    Log.d(TAG, "Creating IAB helper.");
    mHelper = new IabHelper(FlashCardsApplication.getInstance().getApplicationContext(), base64EncodedPublicKey);

    // Debug logging is disabled
    mHelper.enableDebugLogging(false);

    // Start setup. This is asynchronous and the specified listener will be called once setup
    // completes.
    Log.d(TAG, "Starting setup.");
    // The inventory query starts whatever the setup result is; any exception the helper throws is
    // caught and printed inside synchPurchases.
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
          // Oh noes, there was a problem.
          Log.d(TAG, "Problem setting up In-app Billing: " + result);
        }
        // Query the inventory of owned items.
        Log.d(TAG, "Setup successful. Querying inventory.");
        synchPurchases(mGotInventoryListener);
      }
    });
  }

  /**
   * Handles the query that follows setup. On failure it returns without touching mInventory or the
   * wait screen. On success it stores the inventory and posts a task that records each owned
   * product, refreshes the activity and hides the wait screen.
   */
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      Log.d(TAG, "Query inventory finished.");

      // Is it a failure?
      if (result.isFailure()) {
        return;
      }

      Log.d(TAG, "Query inventory was successful.");

      mInventory = inventory;
      // The runnable reads the field, not the parameter, so if a later query replaces mInventory
      // before this task runs, the newer inventory is the one recorded.
      mHandler.post(new Runnable() {

        public void run() {
          // Record each owned purchase
          if (mInventory.hasPurchase("com.vallavio.android.flashcards.full_purchase.usen")) {
            // The store methods are called on every successful query for each owned product, so
            // the same purchase is stored repeatedly.
            FlashCardsApplication.getInstance().storeNewPurchase();
          }

          if (mInventory.hasPurchase("com.vallavio.android.flashcards.full_game.usen")) {
            FlashCardsApplication.getInstance().storeFindPicturePurchase();
          }

          if (mInventory.hasPurchase("com.vallavio.android.flashcards.secondpak.usen")) {
            FlashCardsApplication.getInstance().storeSecondPackPurchase();
          }

          if (mInventory.hasPurchase("com.vallavio.android.flashcards.allinone.usen")) {
            FlashCardsApplication.getInstance().storeAllInOnePurchase();
          }

          // With no activity registered, only the stored purchases change.
          if (mCurrActivity != null) {
            mCurrActivity.refreshViews();
          }

          setWaitScreen(false);
        }
      });

      Log.d(TAG, "Initial inventory query finished; enabling main UI.");
    }
  };

  /**
   * Same handling as mGotInventoryListener; this one serves the query that onPromosReceive starts
   * after showing the wait screen.
   */
  IabHelper.QueryInventoryFinishedListener mGotPromosInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          Log.d(TAG, "Query inventory finished.");

          // Is it a failure?
          if (result.isFailure()) {
            return;
          }

          Log.d(TAG, "Query inventory was successful.");

          mInventory = inventory;
          mHandler.post(new Runnable() {

            public void run() {
              // Record each owned purchase
              if (mInventory.hasPurchase("com.vallavio.android.flashcards.full_purchase.usen")) {
                FlashCardsApplication.getInstance().storeNewPurchase();
              }

              if (mInventory.hasPurchase("com.vallavio.android.flashcards.full_game.usen")) {
                FlashCardsApplication.getInstance().storeFindPicturePurchase();
              }

              if (mInventory.hasPurchase("com.vallavio.android.flashcards.secondpak.usen")) {
                FlashCardsApplication.getInstance().storeSecondPackPurchase();
              }

              if (mInventory.hasPurchase("com.vallavio.android.flashcards.allinone.usen")) {
                FlashCardsApplication.getInstance().storeAllInOnePurchase();
              }

              if (mCurrActivity != null) {
                mCurrActivity.refreshViews();
              }

              setWaitScreen(false);
            }
          });

          Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
      };

  /**
   * Shows the wait screen, then re-queries ownership; a successful query hides the wait screen
   * again from the listener.
   */
  public void onPromosReceive() {
    try {
      setWaitScreen(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    synchPurchases(mGotPromosInventoryListener);
  }

  /**
   * True from construction until onDestroy nulls the helper; it says nothing about whether setup
   * has finished.
   */
  public boolean isHelperInited() {
    return (mHelper != null);
  }

  /**
   * The first argument, true, asks the helper to fetch product details along with ownership; the
   * same four ids are listed again in the purchase listener.
   */
  private void synchPurchases(IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
    String TEST_SKU_FULL_PURCHASE = "com.vallavio.android.flashcards.full_purchase.usen";
    String TEST_SKU_FIND_PICTURE = "com.vallavio.android.flashcards.full_game.usen";
    String TEST_SKU_DOWNLOADABLE_CONTENT = "com.vallavio.android.flashcards.secondpak.usen";
    String TEST_SKU_PURCHASE_ALL_IN_ONE = "com.vallavio.android.flashcards.allinone.usen";

    // Query the inventory of these items asynchronously.
    String[] skuStrings =
        new String[] { TEST_SKU_FULL_PURCHASE, TEST_SKU_FIND_PICTURE,
            TEST_SKU_DOWNLOADABLE_CONTENT, TEST_SKU_PURCHASE_ALL_IN_ONE };
    try {
      // An exception thrown here is only printed, so this call ends without the listener being
      // invoked.
      mHelper.queryInventoryAsync(true, Arrays.asList(skuStrings), queryInventoryFinishedListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Called when the visible activity changes. The old dialog is dismissed, and errors from a
   * window that is already gone are ignored. A new dialog is then bound to the new activity;
   * passing null keeps the dismissed dialog object.
   */
  public void updateCurrActivity(CardSetsAbstractActivity newAct) {
    mCurrActivity = newAct;
    if (mProgressDialog != null) {
      try {
        mProgressDialog.dismiss();
      } catch (Exception e) {
      }
    }
    if (mCurrActivity != null) {
      mProgressDialog = new ProgressDialog(mCurrActivity);
    }
  }

  /**
   * Returns true only when the helper recognised the result as part of its purchase flow. It
   * returns false after onDestroy or if the helper throws, leaving the caller to handle the result
   * itself.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    if (mHelper != null)
      try {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
      } catch (Exception e) {
      }
    return false;
  }

  /**
   * Checking isShowing makes repeated calls harmless. hide keeps the dialog object so that it can
   * be shown again, and the message, cancelable flag and max of 100 are set again each time it is
   * shown.
   */
  void setWaitScreen(boolean set) {
    if (mProgressDialog != null) {
      if (set && !mProgressDialog.isShowing()) {
        mProgressDialog.setMessage("Working... Please don't leave this screen!");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
      }
      else if (!set && mProgressDialog.isShowing()) {
        mProgressDialog.hide();
      }
    }
  }

  /**
   * Both the logging and the alert run on the handler, so billing callbacks can call this
   * directly.
   */
  void complain(final String message) {
    mHandler.post(new Runnable() {
      public void run() {
        Log.e(TAG, "**** CasualWorkshop Error: " + message);
        String res = message;
        alert(res);
      }
    });

  }

  /**
   * Needs mCurrActivity to be set. The dialog is skipped when the activity is finishing, and any
   * exception from showing it is swallowed.
   */
  void alert(String message) {
    AlertDialog.Builder bld = new AlertDialog.Builder(mCurrActivity);
    bld.setMessage(message);
    bld.setNeutralButton("OK", null);
    Log.d(TAG, "Showing alert dialog: " + message);
    try {
      if (!mCurrActivity.isFinishing()) {
        bld.create().show();
      }
    } catch (Exception e) {
    }
  }

  // We're being destroyed. It's important to dispose of the helper here!
  public void onDestroy() {
    // Nulling the helper makes isHelperInited and onActivityResult treat the handler as shut down
    // from then on.
    try {
      if (mHelper != null)
        mHelper.dispose();
      mHelper = null;
      if (mProgressDialog != null)
        mProgressDialog.dismiss();
    } catch (Exception e) {
    }
  }

  /**
   * Answers from the cached inventory only, without a query; returns false when nothing is cached.
   */
  public boolean isPurchaseOwned(String sku) {
    boolean res = false;
    if (mInventory != null) {
      res = mInventory.hasPurchase(sku);
    }
    return res;
  }

  /**
   * If setup has not finished, a toast is posted and no purchase starts. Otherwise the wait screen
   * is posted and the flow launches with RC_REQUEST; its result must come back through
   * onActivityResult.
   */
  public void buyPurchase(String sku) {
    try {
      mHelper.checkSetupDone("launchPurchaseFlow");
    } catch (IllegalStateException e) {
      e.printStackTrace();
      mHandler.post(new Runnable() {
        public void run() {
          int duration = Toast.LENGTH_SHORT;
          Toast toast =
              Toast.makeText(mCurrActivity, mCurrActivity.getString(R.string.iab_error), duration);
          toast.show();
        }
      });
      return;
    }
    mHandler.post(new Runnable() {
      public void run() {
        setWaitScreen(true);
      };
    });

    // A fixed developer payload sent with every purchase request.
    String payload = "ololoTest";

    Log.d(TAG, "Launching purchase flow");
    try {
      mHelper.launchPurchaseFlow(mCurrActivity, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
    } catch (Exception e) {
    }
  }

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
      new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs when the helper finishes a purchase flow. Failures other than response 7 raise an
        // alert and hide the wait screen. Otherwise it re-queries ownership synchronously, thanks
        // the user and records each owned product, then refreshes the activity.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
          Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

          setWaitScreen(true);

          // Response 7 (item already owned) is handled like a success
          if (result.isFailure()) {
            if (result.getResponse() != 7) {
              complain("Error purchasing: " + result.getMessage());
              mHandler.post(new Runnable() {
                public void run() {
                  setWaitScreen(false);
                }
              });
              return;
            }
          }

          Log.d(TAG, "Purchase successful.");

          try {
            mHelper.checkSetupDone("OnIabPurchaseFinishedListener");
          } catch (IllegalStateException e) {
            mHandler.post(new Runnable() {
              public void run() {
                int duration = Toast.LENGTH_SHORT;
                Toast toast =
                    Toast.makeText(mCurrActivity, mCurrActivity.getString(R.string.iab_error),
                        duration);
                toast.show();
              }
            });
            return;
          }

          // Re-query the inventory and record every owned purchase
          mInventory = null;
          String[] skuStrings =
              new String[] { "com.vallavio.android.flashcards.full_purchase.usen",
                  "com.vallavio.android.flashcards.full_game.usen",
                  "com.vallavio.android.flashcards.secondpak.usen",
                  "com.vallavio.android.flashcards.allinone.usen" };
          try {
            // This is a blocking query. If it throws, mInventory stays null, the hasPurchase calls
            // below throw, and the catch swallows the exception, so nothing is recorded or
            // thanked.
            mInventory = mHelper.queryInventory(true, Arrays.asList(skuStrings));

          } catch (IabException e) {
            e.printStackTrace();
          }

          try {
            // One thanks alert is shown per owned product, including ones owned before this
            // purchase, so owning all four products shows four alerts.
            if (mInventory.hasPurchase("com.vallavio.android.flashcards.full_purchase.usen")) {
              alert(mCurrActivity.getString(R.string.thanks_for_purchase));
              FlashCardsApplication.getInstance().storeNewPurchase();
            }

            if (mInventory.hasPurchase("com.vallavio.android.flashcards.full_game.usen")) {
              alert(mCurrActivity.getString(R.string.thanks_for_purchase));
              FlashCardsApplication.getInstance().storeFindPicturePurchase();
            }

            if (mInventory.hasPurchase("com.vallavio.android.flashcards.secondpak.usen")) {
              alert(mCurrActivity.getString(R.string.thanks_for_purchase));
              FlashCardsApplication.getInstance().storeSecondPackPurchase();
            }

            if (mInventory.hasPurchase("com.vallavio.android.flashcards.allinone.usen")) {
              alert(mCurrActivity.getString(R.string.thanks_for_purchase));
              FlashCardsApplication.getInstance().storeAllInOnePurchase();
            }
          } catch (Exception e) {
          }
          // The refresh and the hiding of the wait screen are posted to the handler and run there
          // after the alerts above.
          mHandler.post(new Runnable() {

            public void run() {

              if (mCurrActivity != null) {
                mCurrActivity.refreshViews();
              }
              setWaitScreen(false);
            }
          });

        }
      };
}

/*
 * Robolectric tests of how the app buys and recognises its in-app items through IabHelper, driven
 * through Host. Host.prepare sets up a billing service whose counters and lists show what the app
 * asked for; without it no service exists and setup ends in billing unavailable. Purchase results
 * are delivered straight to onActivityResult, and the response descriptions are checked on their
 * own.
 */
package com.vallavio.android.flashcardsusen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.vallavio.android.flashcardsusen.billing.IabHelper;
import com.vallavio.android.flashcardsusen.billing.IabResult;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * SKU of the buy-all item, as the app requests it and as owned-items answers carry it.
     */
    private static final String ALL_IN_ONE = "com.vallavio.android.flashcards.allinone.usen";

    @Test
    public void withoutBillingServiceABuyShowsTheBillingError() throws Exception {
        // No Host.prepare here, so startSetup finds no service and the buy ends in the iab_error
        // toast.
        Host.grantStorage();
        Host.deliverExpansionFile();
        MainMenuActivity menu = Host.startApp();

        Host.click(menu, R.id.mm_proposition);
        Host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(menu.getString(R.string.iab_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyAllEndsUnpaidWithTheErrorAlert() throws Exception {
        Host.Billing billing = Host.prepare();
        MainMenuActivity menu = Host.startApp();

        Host.click(menu, R.id.mm_proposition);
        // The offer's alert comes first; its positive button starts the purchase.
        assertEquals(menu.getString(R.string.buy_all_text), Host.latestAlertMessage());
        Host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList(ALL_IN_ONE), billing.buyRequests);
        // "User Canceled" is the description getResponseDesc gives service code 1, and after that
        // answer nothing is recorded as bought.
        assertEquals("Error purchasing: User Canceled", Host.latestAlertMessage());
        assertFalse(FlashCardsApplication.getInstance().isAnyPurchasePresent());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mm_proposition).getVisibility());
    }

    @Test
    public void storedOwnedFlagHidesTheOffer() throws Exception {
        Host.prepare();
        // A stored purchase flag alone hides the offer, whatever the service reports.
        FlashCardsApplication.getInstance().storeSecondPackPurchase();
        MainMenuActivity menu = Host.startApp();

        assertEquals(View.GONE, menu.findViewById(R.id.mm_proposition).getVisibility());
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesOwnedItemsAgain() throws Exception {
        Host.Billing billing = Host.prepare();
        Host.startApp();
        // Counts the queries made at start, so only the one caused by the broadcast is measured.
        int queries = billing.ownedQueries;

        Host.app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // Settled twice, to allow for the broadcast's delivery and for the query's answer being
        // posted back to a looper.
        Host.settle();
        Host.settle();

        assertEquals(queries + 1, billing.ownedQueries);
    }

    @Test
    public void startQueriesOwnedItemsAndRecordsNoneWithoutTheAppsSignature() throws Exception {
        Host.Billing billing = Host.prepare();
        // The owned item is reported without a signature that verifies under the app's key, so
        // verifyPurchase rejects it and the inventory stays empty.
        billing.reportOwned(Host.app().getPackageName(), ALL_IN_ONE);
        MainMenuActivity menu = Host.startApp();

        assertTrue(billing.ownedQueries > 0);
        assertFalse(FlashCardsApplication.getInstance().isAllInOnePurchaseOwned());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mm_proposition).getVisibility());
    }

    @Test
    public void activityResultOfTheBuyFlowGoesToTheHelper() throws Exception {
        Host.prepare();
        MainMenuActivity menu = Host.startApp();
        Host.click(menu, R.id.mm_category_1);
        CardSetsActivity sets = Host.next(menu);
        Host.tap(Host.tile(sets, "Vehicles"));
        Host.pressAlertButton(DialogInterface.BUTTON_NEUTRAL);

        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Request code 7 is not the purchase flow's, so handleActivityResult returns false and no
        // new alert appears.
        deliverResult(sets, 7, Activity.RESULT_CANCELED, new Intent());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // 1001 matches the stored code; a cancel becomes -1005, whose description is "User
        // cancelled".
        deliverResult(sets, 1001, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Error purchasing: User cancelled", Host.latestAlertMessage());
    }

    @Test
    public void alreadyOwnedAnswerIsTakenAsSuccess() throws Exception {
        Host.prepare();
        MainMenuActivity menu = Host.startApp();
        Host.click(menu, R.id.mm_proposition);
        Host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        Host.pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
        ShadowLog.clear();

        // An OK result carrying code 7, item already owned; handleActivityResult passes code 7 on,
        // and the app's listener is expected to log it as a success.
        deliverResult(menu, 1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));

        assertTrue(ShadowLog.getLogsForTag("Flash Cards USEN").stream().anyMatch(l -> l.msg.equals("Purchase successful.")));
    }

    @Test
    public void responseDescriptionsKeepTheTextAfterTheCode() {
        // getResponseDesc keeps the code prefix, while IabResult's message is expected to hold
        // only the text for service codes but the full "code:text" for helper codes.
        assertEquals("0:OK", IabHelper.getResponseDesc(0));
        assertEquals("Item Already Owned", new IabResult(7, "any").getMessage());
        assertEquals("-1003:Purchase signature verification failed", new IabResult(-1003, null).getMessage());
        assertEquals("9:Unknown", IabHelper.getResponseDesc(9));
        assertEquals("-1100:Unknown IAB Helper Error", IabHelper.getResponseDesc(-1100));
        assertTrue(new IabResult(0, null).isSuccess());
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        // onActivityResult is protected, so it is called by reflection, as the platform would call
        // it after the buy screen closes.
        java.lang.reflect.Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, requestCode, resultCode, data);
        Host.settle();
    }
}

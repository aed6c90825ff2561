/*
 * Robolectric tests that drive the app from the main menu into each card-set collection. They
 * check what the tiles show, which tiles are locked, what a tap starts, and how a collection
 * screen survives rotation and process death. Each test calls Host.prepare first; the Billing
 * object it returns records the product ids of purchase requests. openCollection reaches a
 * collection through a main-menu tile, and locked reads a tile's lock icon. Taps on locked tiles
 * are checked against buyRequests and the alert text, and taps on free tiles against the started
 * viewer and its intent extras.
 */
package com.vallavio.android.flashcardsusen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.vallavio.android.flashcardsusen.cards.CardsActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetView;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsLanguagesActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsSecondActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardSetsTest {

    /**
     * Product ids the billing stub should receive: locked tiles of the first collection ask for
     * FULL_PURCHASE, and locked tiles of the second ask for SECOND_PACK.
     */
    static final String FULL_PURCHASE = "com.vallavio.android.flashcards.full_purchase.usen";
    static final String SECOND_PACK = "com.vallavio.android.flashcards.secondpak.usen";

    /** From the launcher to the collection behind the given main-menu tile. */
    static <T extends Activity> T openCollection(int menuTile) throws Exception {
        // The generic return lets a caller assign the result straight to the concrete collection
        // activity without a cast; a wrong type fails with ClassCastException at that assignment.
        MainMenuActivity menu = Host.startApp();
        Host.click(menu, menuTile);
        return Host.next(menu);
    }

    /**
     * A tile counts as locked only when its lock image is VISIBLE, so GONE and INVISIBLE both read
     * as unlocked.
     */
    static boolean locked(CardSetView tile) {
        return tile.findViewById(R.id.view_cardsets_image_lock).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstCollectionShowsPagesOfTilesWithLocksFromTheFourthSet() throws Exception {
        Host.prepare();
        CardSetsActivity sets = openCollection(R.id.mm_category_1);

        ViewPager pager = (ViewPager) sets.findViewById(R.id.cardsets_pager);
        DrawHelper drawHelper = new DrawHelper(sets);
        // Rows times columns from DrawHelper on the default test screen gives 6 tiles per page, so
        // the first collection's sets fill two pager pages.
        int perPage = drawHelper.getCardSetRows() * drawHelper.getCardSetColumns();
        assertEquals(6, perPage);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(((CirclePageIndicator) sets.findViewById(R.id.indicator)));
        // Each free tile must show no lock, its own name as the label and a decoded bitmap as its
        // picture.
        for (String free : Arrays.asList("Animals", "Fruits", "Toys", "Spanish")) {
            CardSetView tile = Host.tile(sets, free);
            assertTrue(free, !locked(tile));
            assertEquals(free, ((android.widget.TextView) tile.findViewById(R.id.view_cardsets_name)).getText().toString());
            assertNotNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) tile.findViewById(R.id.view_cardsets_image)).getDrawable()).getBitmap());
        }
        // Locked tiles also dim their picture to alpha 178 out of 255.
        for (String paid : Arrays.asList("Vehicles", "Colours")) {
            CardSetView tile = Host.tile(sets, paid);
            assertTrue(paid, locked(tile));
            assertEquals(178, ((ImageView) tile.findViewById(R.id.view_cardsets_image)).getImageAlpha());
        }
        // French is on the second page, so the pager is moved and settled before that tile is
        // looked up.
        pager.setCurrentItem(1);
        Host.settle();
        assertTrue(!locked(Host.tile(sets, "French")));
    }

    @Test
    public void turnedCollectionKeepsItsTilesAndLocks() throws Exception {
        Host.prepare();
        CardSetsActivity sets = openCollection(R.id.mm_category_1);

        // Host.turn takes a configuration qualifier such as +land and yields the recreated
        // activity; lock state and tap handling must both survive each change.
        CardSetsActivity turned = Host.turn(sets, "+land");
        assertTrue(locked(Host.tile(turned, "Vehicles")));
        turned = Host.turn(turned, "+port");
        assertTrue(!locked(Host.tile(turned, "Fruits")));
        Host.tap(Host.tile(turned, "Fruits"));
        assertEquals(CardsActivity.class, Host.next(turned).getClass());
    }

    @Test
    @Config(qualifiers = "w160dp-h240dp")
    public void setScreensRebuiltAfterTheProcessWasKilledShowEachPageItsOwnSets() throws Exception {
        Host.prepare();
        MainMenuActivity menu = Host.startApp();
        // The two arrays are parallel: index i pairs a main-menu tile with a set that sits on page
        // 1 of that collection.
        int[] menuTiles = {R.id.mm_category_1, R.id.mm_category_2, R.id.mm_category_3, R.id.mm_category_4};
        String[] secondSets = {"Fruits", "Food", "Fruits", "French"};
        for (int i = 0; i < menuTiles.length; i++) {
            Host.click(menu, menuTiles[i]);
            Activity sets = Host.next(menu);
            ((ViewPager) sets.findViewById(R.id.cardsets_pager)).setCurrentItem(1);
            Host.settle();

            // After the restore the pager must reopen on page 1 and that page must hold the
            // expected set; the tile lookup's result is unused, so the lookup itself is the check.
            Activity restored = Host.restoreAfterProcessDeath(sets);
            assertEquals(1, ((ViewPager) restored.findViewById(R.id.cardsets_pager)).getCurrentItem());
            Host.tile(restored, secondSets[i]);
            // Back from each collection returns to the main menu, and that menu is used for the
            // next pass of the loop.
            restored.onBackPressed();
            menu = Host.next(restored);
        }
    }

    @Test
    public void freeSetOpensTheViewerAndLockedSetStartsTheFullPurchase() throws Exception {
        Host.Billing billing = Host.prepare();
        CardSetsActivity sets = openCollection(R.id.mm_category_1);

        // The billing stub cancels, so the request is recorded, an error alert appears and the
        // tile stays locked.
        Host.tap(Host.tile(sets, "Vehicles"));
        assertEquals(Collections.singletonList(FULL_PURCHASE), billing.buyRequests);
        assertEquals("Error purchasing: User Canceled", Host.latestAlertMessage());
        assertTrue(locked(Host.tile(sets, "Vehicles")));

        Host.tap(Host.tile(sets, "Fruits"));
        Intent viewer = shadowOf(sets).getNextStartedActivity();
        assertEquals(CardsActivity.class.getName(), viewer.getComponent().getClassName());
        // Tapping Fruits passes card position 1 and set position 1; the -1 defaults make a missing
        // extra fail the assertion.
        assertEquals(1, viewer.getIntExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", -1));
        assertEquals(1, viewer.getIntExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", -1));
    }

    @Test
    public void storedPurchaseUnlocksTheSets() throws Exception {
        Host.Billing billing = Host.prepare();
        // The purchase is stored before the collection opens, so the tiles are built unlocked and
        // a tap sends no buy request.
        FlashCardsApplication.getInstance().storeNewPurchase();
        CardSetsActivity sets = openCollection(R.id.mm_category_1);

        assertTrue(!locked(Host.tile(sets, "Vehicles")));
        Host.tap(Host.tile(sets, "Vehicles"));
        assertTrue(billing.buyRequests.isEmpty());
        assertEquals(CardsActivity.class, Host.next(sets).getClass());
    }

    @Test
    public void homeAndBackGoToTheMainMenu() throws Exception {
        Host.prepare();
        CardSetsActivity sets = openCollection(R.id.mm_category_1);
        Host.click(sets, R.id.fp_home);
        assertEquals(MainMenuActivity.class, Host.next(sets).getClass());
        assertTrue(sets.isFinishing());

        // The second collection is launched directly with no intent, to check back navigation
        // apart from the menu path.
        CardSetsSecondActivity second = Host.launch(CardSetsSecondActivity.class, null);
        second.onBackPressed();
        assertEquals(MainMenuActivity.class, Host.next(second).getClass());
    }

    @Test
    public void secondCollectionLocksFromTheFourthSetWithTheSecondPack() throws Exception {
        Host.Billing billing = Host.prepare();
        CardSetsSecondActivity sets = openCollection(R.id.mm_category_2);

        assertTrue(!locked(Host.tile(sets, "Food")));
        assertTrue(locked(Host.tile(sets, "Home")));
        Host.tap(Host.tile(sets, "Home"));
        assertEquals(Collections.singletonList(SECOND_PACK), billing.buyRequests);
        assertEquals("Error purchasing: User Canceled", Host.latestAlertMessage());

        Host.tap(Host.tile(sets, "Food"));
        CardsActivity viewer = Host.next(sets);
        // Food is set position 2 in the viewer intent, and back from that viewer returns to this
        // collection rather than to the main menu.
        assertEquals(2, viewer.getIntent().getIntExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", -1));
        viewer.onBackPressed();
        assertEquals(CardSetsSecondActivity.class, Host.next(viewer).getClass());
    }

    @Test
    public void languagesAreNeverLockedAndOpenWithTheirAlert() throws Exception {
        Host.prepare();
        // The fourth menu tile opens CardSetsLanguagesActivity, whose tiles never lock.
        CardSetsLanguagesActivity sets = openCollection(R.id.mm_category_4);
        assertTrue(!locked(Host.tile(sets, "French")));

        Host.tap(Host.tile(sets, "Spanish"));
        CardsActivity viewer = Host.next(sets);
        // The alert appears as the viewer opens, and no sound plays during the first second it is
        // up.
        assertEquals("Learn Spanish words with the Spanish flash cards.", Host.latestAlertMessage());
        Host.idleFor(1000);
        assertTrue(Host.played.isEmpty());

        // The negative button dismisses the alert, and the card's sound follows within 600 ms.
        Host.pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
        Host.idleFor(600);
        assertEquals("adbase/gato.mp3", Host.played.get(0));

        // The positive button opens a store listing through ACTION_VIEW on a market URI.
        Host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.cards.spanish", store.getDataString());

        viewer.onBackPressed();
        assertEquals(CardSetsLanguagesActivity.class, Host.next(viewer).getClass());
    }
}

/*
 * Robolectric tests of the main menu, driven through Host, which plays the device's, OS's and Play
 * Store's part. A full start needs Host.prepare before Host.startApp: it grants storage, registers
 * billing and delivers the expansion file, and startApp then follows the launched menu through
 * XDownloaderActivity to the menu it ends on. The permission tests leave out prepare so that
 * storage stays ungranted and the menu has to ask for it. They then feed refusals in through
 * onRequestPermissionsResult and answer the alert by its buttons.
 */
package com.vallavio.android.flashcardsusen;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.vallavio.android.flashcardsusen.about.AboutActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsLanguagesActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsSecondActivity;
import com.vallavio.android.flashcardsusen.find_card.FindCardSetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void startGoesThroughDownloaderToTheMenu() throws Exception {
        Host.prepare();
        MainMenuActivity menu = Host.startApp();

        assertEquals("FIRST COLLECTION", ((TextView) menu.findViewById(R.id.mm_category_1_title)).getText().toString());
        assertEquals("SECOND COLLECTION", ((TextView) menu.findViewById(R.id.mm_category_2_title)).getText().toString());
        assertEquals("FIND THE CARD", ((TextView) menu.findViewById(R.id.mm_category_3_title)).getText().toString());
        assertEquals("LANGUAGES", ((TextView) menu.findViewById(R.id.mm_category_4_title)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mm_settings_button).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.mm_proposition).getVisibility());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void tilesOpenTheirScreensAndCloseTheMenu() throws Exception {
        Host.prepare();
        // tiles and screens are parallel arrays: tapping tiles[i] must open screens[i].
        int[] tiles = {R.id.mm_category_1, R.id.mm_category_2, R.id.mm_category_3, R.id.mm_category_4};
        Class<?>[] screens = {CardSetsActivity.class, CardSetsSecondActivity.class,
                FindCardSetsActivity.class, CardSetsLanguagesActivity.class};
        MainMenuActivity menu = Host.startApp();
        for (int i = 0; i < tiles.length; i++) {
            Host.click(menu, tiles[i]);
            Activity screen = Host.next(menu);
            assertEquals(screens[i], screen.getClass());
            assertTrue(menu.isFinishing());
            // Each tile finishes the menu, so a new one is launched for the next round, and the
            // host state set up by prepare stays in place.
            menu = Host.launch(MainMenuActivity.class, null);
        }
        Host.click(menu, R.id.mm_settings_button);
        assertEquals(AboutActivity.class, Host.next(menu).getClass());
    }

    @Test
    public void refusedPermissionAlertOpensSettingsAndChecksAgainOnReturn() throws Exception {
        // Only the expansion file is delivered; storage is not granted, so the menu must request
        // WRITE_EXTERNAL_STORAGE.
        Host.deliverExpansionFile();
        // Built directly rather than through Host.launch, so the controller stays at hand for the
        // pause, stop and restart cycles below.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        refuse(menu, asked.requestCode);
        assertEquals(menu.getString(R.string.permission_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(menu.getString(R.string.permission_alert_body), Host.latestAlertMessage());
        Host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + menu.getPackageName(), settings.getDataString());

        // Back from the settings, still refused: asked again.
        controller.pause().stop().restart().start().resume();
        // A different PermissionsRequest object shows that the menu asked again when it resumed.
        assertNotSame(asked, shadowOf(menu).getLastRequestedPermission());

        // Refused again, allowed in the settings this time: on to the downloader and the menu.
        refuse(menu, asked.requestCode);
        Host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity removes the settings intent from the queue, so Host.next below
        // sees the downloader's intent instead.
        shadowOf(menu).getNextStartedActivity();
        controller.pause().stop();
        // Storage is granted while the menu is stopped, as the user would do in the settings
        // screen; on resume the menu goes on to the downloader.
        Host.grantStorage();
        controller.restart().start().resume();
        XDownloaderActivity downloader = Host.next(menu);
        MainMenuActivity built = Host.next(downloader);
        assertEquals("FIRST COLLECTION", ((TextView) built.findViewById(R.id.mm_category_1_title)).getText().toString());
    }

    @Test
    public void refusedPermissionAlertCloseEndsTheScreen() throws Exception {
        // Without prepare, nothing is granted or delivered, so the permission request comes first.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        refuse(menu, shadowOf(menu).getLastRequestedPermission().requestCode);
        Host.pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menu.isFinishing());
    }

    /**
     * Stands in for the system's answer to the request, reporting the permission as denied; settle
     * then runs what the menu posted, so its alert is on screen.
     */
    private static void refuse(MainMenuActivity menu, int requestCode) throws InterruptedException {
        menu.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.settle();
    }
}

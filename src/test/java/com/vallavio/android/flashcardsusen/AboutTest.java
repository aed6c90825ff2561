package com.vallavio.android.flashcardsusen;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.vallavio.android.flashcardsusen.about.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Finds the entry by key in the list adapter and clicks it as a user would, so the screen's
     * own click handling runs; Host.settle lets posted work finish. Fails with AssertionError when
     * no entry has the key.
     */
    private static void clickEntry(AboutActivity about, String key) throws InterruptedException {
        ListView list = about.getListView();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("No entry " + key);
    }

    @Test
    public void showsTheStoredSettingsWithoutVowelsAndSyllables() throws Exception {
        // commit writes synchronously, so the values are in place before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("ALL_CAPS", true).putString("SLIDE_SHOW_CHANGE_TIME", "5").commit();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // These two keys must have no entry on this screen.
        assertNull(about.findPreference("VOWEL_LIGHTS"));
        assertNull(about.findPreference("SYLLABLE"));
        assertTrue(((CheckBoxPreference) about.findPreference("ALL_CAPS")).isChecked());
        // SIGNING was not stored, yet it is expected to show as checked.
        assertTrue(((CheckBoxPreference) about.findPreference("SIGNING")).isChecked());
        assertEquals("5", ((ListPreference) about.findPreference("SLIDE_SHOW_CHANGE_TIME")).getValue());
    }

    @Test
    public void closingAppliesChangedSettings() throws Exception {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();
        // Each click flips a check box; SLIDE_SHOW_CHANGE_TIME is set directly because a list
        // entry opens a chooser dialog.
        clickEntry(about, "SIGNING");
        clickEntry(about, "FP_AUTO_TRANSITION");
        ((ListPreference) about.findPreference("SLIDE_SHOW_CHANGE_TIME")).setValue("1");
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        // Still the old value: the application is not updated while the screen is open.
        assertTrue(app.isSigningEnabled());

        about.finish();
        // Running the closing lifecycle is what copies the new values into the application.
        controller.pause().stop().destroy();

        assertFalse(app.isSigningEnabled());
        assertFalse(app.isFPAutoTransitionEnabled());
        assertEquals(1, app.getSlideShowChangeTime());
    }

    @Test
    public void settingsStoredByTheAppSurviveARestartAndShowOnTheScreen() throws Exception {
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        // Stores through the application and reloads its game settings, then checks that the
        // application and the screen read the same values.
        app.storeSigning(false);
        app.storeSlideShowChangeTime(5);
        app.updateGameSettings();

        assertFalse(app.isSigningEnabled());
        assertEquals(5, app.getSlideShowChangeTime());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertFalse(((CheckBoxPreference) about.findPreference("SIGNING")).isChecked());
        assertEquals("5", ((ListPreference) about.findPreference("SLIDE_SHOW_CHANGE_TIME")).getValue());
    }

    @Test
    public void siteEmailAndCopyrightEntries() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // Each entry is expected to leave the screen: a view intent for the site, and for e-mail a
        // chooser wrapping a send intent with a recipient and subject.
        clickEntry(about, "ABOUT_APP_BUTTONS_URL");
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com", browser.getDataString());

        clickEntry(about, "ABOUT_APP_BUTTONS_EMAIL");
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(about.getString(R.string.feedback_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        clickEntry(about, "ABOUT_APP_BUTTONS_COPYRIGHT");
        assertEquals("Flash cards for children: pictures, words and sounds. Tap a card to hear it, swipe to see "
                + "the next one. All rights reserved.", Host.latestAlertMessage());
    }
}

/*
 * Tests the single-set card viewer: the page text, picture and sound for a card, how settings
 * change names and sounds, wrap-around swiping, the last card remembered per set, vowel colouring
 * and the slideshow. openViewer walks from the launcher through the first collection to a set, and
 * shown picks the on-screen CardsPageFragment by its user-visible hint. settings writes default
 * shared preferences and then makes the application reload them, and swipe moves the pager by an
 * offset and settles. Host.played lists played sound paths oldest first, and Host.idleFor lets
 * delayed sounds fire.
 */
package com.vallavio.android.flashcardsusen;

import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.android.flashcardsusen.cards.CardsActivity;
import com.vallavio.android.flashcardsusen.cards.CardsPageFragment;
import com.vallavio.android.flashcardsusen.cards.NonSwipeableViewPager;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    /** From the launcher through the first collection to the viewer of the named set. */
    static CardsActivity openViewer(String setName) throws Exception {
        CardSetsActivity sets = CardSetsTest.openCollection(R.id.mm_category_1);
        Host.tap(Host.tile(sets, setName));
        return Host.next(sets);
    }

    /**
     * Only Boolean and String values are handled, and any other type fails the String cast. commit
     * writes synchronously, and updateGameSettings must follow so the application holds the new
     * values before the next screen opens.
     */
    static void settings(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString(key, (String) value).commit();
        }
        FlashCardsApplication.getInstance().updateGameSettings();
    }

    /** The page fragment the user sees. */
    static CardsPageFragment shown(CardsActivity viewer) {
        // Neighbouring pages also exist as fragments, so the user-visible hint singles out the one
        // on screen; if no fragment has it, the test fails.
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CardsPageFragment && fragment.getUserVisibleHint()) {
                return (CardsPageFragment) fragment;
            }
        }
        throw new AssertionError("No page shown");
    }

    /** The page the user sees. */
    static View page(CardsActivity viewer) {
        return shown(viewer).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static void swipe(CardsActivity viewer, int by) throws InterruptedException {
        NonSwipeableViewPager pager = (NonSwipeableViewPager) viewer.findViewById(R.id.cards_pager);
        // Offsets past either end are passed as they are; the viewer's wrap-around decides which
        // card the pager lands on.
        pager.setCurrentItem(pager.getCurrentItem() + by);
        Host.settle();
    }

    @Test
    public void viewerShowsTheCardWithItsNameNumberPictureAndSound() throws Exception {
        Host.prepare();
        CardsActivity viewer = openViewer("Animals");
        // Waiting 600 ms lets the delayed first sound play.
        Host.idleFor(600);

        View page = page(viewer);
        assertEquals("1 / 3", text(page, R.id.fragment_cards_slide_page_number));
        assertEquals("cat", text(page, R.id.fragment_cards_slide_page_name));
        Spanned name = (Spanned) ((TextView) page.findViewById(R.id.fragment_cards_slide_page_name)).getText();
        // Only the first letter is blue: the span runs from 0 to 1 of "cat".
        ForegroundColorSpan[] blue = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(Color.BLUE, blue[0].getForegroundColor());
        assertEquals(0, name.getSpanStart(blue[0]));
        assertEquals(1, name.getSpanEnd(blue[0]));
        // The page has two picture containers, and the visible one holds the picture on show.
        ImageView image = (ImageView) page.findViewById(
                page.findViewById(R.id.fragment_cards_slide_page_container_1).getVisibility() == View.VISIBLE
                        ? R.id.fragment_cards_slide_page_image_1 : R.id.fragment_cards_slide_page_image_2);
        assertNotNull(image.getDrawable());
        assertEquals(Collections.singletonList("voices/cat.mp3"), Host.played);
    }

    @Test
    public void namesFollowTheCapitalsAndSigningSettings() throws Exception {
        Host.prepare();
        // ALL_CAPS is set before the viewer opens; tiger is the third Animals card, two swipes
        // from the first, and it shows as TIGER.
        settings("ALL_CAPS", true);
        CardsActivity viewer = openViewer("Animals");
        swipe(viewer, 2);
        assertEquals("TIGER", text(page(viewer), R.id.fragment_cards_slide_page_name));

        // Turning SIGNING off hides the name entirely on the next viewer that opens.
        settings("SIGNING", false);
        viewer.onBackPressed();
        CardSetsActivity sets = Host.next(viewer);
        Host.tap(Host.tile(sets, "Fruits"));
        viewer = Host.next(sets);
        assertEquals(View.GONE, page(viewer).findViewById(R.id.fragment_cards_slide_page_name).getVisibility());
    }

    @Test
    public void swipingWrapsAroundAndPlaysEachCard() throws Exception {
        Host.prepare();
        CardsActivity viewer = openViewer("Animals");
        Host.idleFor(600);
        // From card 1, a swipe of -1 wraps to card 3; +3 from card 3 goes round all three cards
        // back to card 3; +1 then wraps to card 1. Each landing plays once: cat, ti_ger, ti_ger,
        // cat.
        swipe(viewer, -1);
        Host.idleFor(600);
        assertEquals("3 / 3", text(page(viewer), R.id.fragment_cards_slide_page_number));
        swipe(viewer, 3);
        Host.idleFor(600);
        assertEquals("3 / 3", text(page(viewer), R.id.fragment_cards_slide_page_number));
        swipe(viewer, 1);
        Host.idleFor(600);
        assertEquals("1 / 3", text(page(viewer), R.id.fragment_cards_slide_page_number));
        assertEquals(Arrays.asList("voices/cat.mp3", "voices/ti_ger.mp3", "voices/ti_ger.mp3", "voices/cat.mp3"), Host.played);
    }

    @Test
    public void additionalSoundFollowsWhenEnabledAndPresent() throws Exception {
        Host.prepare();
        CardsActivity viewer = openViewer("Animals");
        Host.idleFor(600);
        // The additional sound comes after a further 1600 ms, and only for cards that have one:
        // cat has cat_s, while ti_ger has none, so its voice stays last.
        Host.idleFor(1600);
        assertEquals(Arrays.asList("voices/cat.mp3", "addsounds/cat_s.mp3"), Host.played);

        swipe(viewer, 2);
        Host.idleFor(600);
        Host.idleFor(1600);
        assertEquals("voices/ti_ger.mp3", Host.played.get(Host.played.size() - 1));

        // With ADD_SOUNDS off, reopening Animals shows the remembered card, tiger, and only its
        // voice plays.
        settings("ADD_SOUNDS", false);
        viewer.onBackPressed();
        CardSetsActivity sets = Host.next(viewer);
        Host.tap(Host.tile(sets, "Animals"));
        Host.next(sets);
        Host.played.clear();
        Host.idleFor(600);
        Host.idleFor(1600);
        assertEquals(Collections.singletonList("voices/ti_ger.mp3"), Host.played);
    }

    @Test
    public void soundButtonsReplayTheCard() throws Exception {
        Host.prepare();
        CardsActivity viewer = openViewer("Animals");
        Host.idleFor(600);
        Host.played.clear();
        // Both sound buttons replay the current card's voice.
        page(viewer).findViewById(R.id.fragment_cards_slide_page_sound_button_1).performClick();
        page(viewer).findViewById(R.id.fragment_cards_slide_page_sound_button_2).performClick();
        Host.settle();
        assertEquals(Arrays.asList("voices/cat.mp3", "voices/cat.mp3"), Host.played);

        // Twenty replays may add at most nine open files, which checks that repeated playback
        // gives back its file handles.
        int open = Host.openFiles();
        for (int i = 0; i < 20; i++) {
            page(viewer).findViewById(R.id.fragment_cards_slide_page_sound_button_1).performClick();
        }
        Host.settle();
        assertTrue(Host.openFiles() < open + 10);
    }

    @Test
    public void vowelLightingColoursEachVowelItself() throws Exception {
        Host.prepare();
        CardsActivity viewer = openViewer("Animals");
        // transformVowels is called directly on a Cyrillic word. Only spans in the card_name
        // colour are collected, and their text must be the vowels in order.
        Spanned text = shown(viewer).transformVowels("арбуз");
        int vowelColour = viewer.getResources().getColor(R.color.card_name);
        StringBuilder coloured = new StringBuilder();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == vowelColour) {
                coloured.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
            }
        }
        assertEquals("ау", coloured.toString());
    }

    @Test
    public void lastCardIsRememberedPerSet() throws Exception {
        Host.prepare();
        CardsActivity viewer = openViewer("Animals");
        // Animals is left on card 2. Fruits has never been opened, so it starts at card 1, and
        // returning to Animals restores card 2.
        swipe(viewer, 1);
        viewer.onBackPressed();
        CardSetsActivity sets = Host.next(viewer);
        Host.tap(Host.tile(sets, "Fruits"));
        viewer = Host.next(sets);
        assertEquals("1 / 3", text(page(viewer), R.id.fragment_cards_slide_page_number));
        viewer.onBackPressed();
        sets = Host.next(viewer);
        Host.tap(Host.tile(sets, "Animals"));
        viewer = Host.next(sets);
        assertEquals("2 / 3", text(page(viewer), R.id.fragment_cards_slide_page_number));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void slideshowAdvancesAtTheSetPaceAndBlocksSoundsAndSwiping() throws Exception {
        Host.prepare();
        // The change time is stored as a string. Around the slideshow steps the test uses real
        // sleeps as well as idleFor, so it waits on wall-clock time too.
        settings("SLIDE_SHOW_CHANGE_TIME", "1");
        CardsActivity viewer = openViewer("Animals");
        Host.idleFor(600);
        Thread.sleep(300);
        Host.settle();
        View page = page(viewer);
        View play = page.findViewById(R.id.fragment_cards_slide_page_play_button);
        View pause = page.findViewById(R.id.fragment_cards_slide_page_pause_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        // While the slideshow runs, play hides and pause shows, the sound buttons dim to alpha 125
        // and ignore clicks, and the pager rejects touches.
        play.performClick();
        Host.settle();
        assertTrue(viewer.getSlideShowState());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        ImageView sound = (ImageView) page.findViewById(R.id.fragment_cards_slide_page_sound_button_1);
        assertEquals(125, sound.getImageAlpha());
        Host.played.clear();
        sound.performClick();
        assertTrue(Host.played.isEmpty());
        NonSwipeableViewPager pager = (NonSwipeableViewPager) viewer.findViewById(R.id.cards_pager);
        MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertFalse(pager.onTouchEvent(touch));

        // After the wait the show has moved to card 2, dog: its voice plays, but its additional
        // sound does not during the slideshow.
        Thread.sleep(1700);
        Host.idleFor(600);
        assertEquals("2 / 3", text(page(viewer), R.id.fragment_cards_slide_page_number));
        assertEquals(Collections.singletonList("voices/dog.mp3"), Host.played);
        Host.idleFor(2000);
        assertFalse(Host.played.contains("addsounds/dog_s.mp3"));

        // Pausing stops the advance, so another wait of the same length leaves card 2 on screen.
        page(viewer).findViewById(R.id.fragment_cards_slide_page_pause_button).performClick();
        Host.settle();
        assertFalse(viewer.getSlideShowState());
        assertEquals(View.VISIBLE, page(viewer).findViewById(R.id.fragment_cards_slide_page_play_button).getVisibility());
        Thread.sleep(1700);
        Host.settle();
        assertEquals("2 / 3", text(page(viewer), R.id.fragment_cards_slide_page_number));
    }
}

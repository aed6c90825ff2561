/*
 * Tests the find-the-picture game. It covers the chooser, where sets are selected or bought, and
 * rounds of four cards with one named in text and voice. It also covers yes and no marks on taps,
 * automatic or manual moves to the next round, wake-lock release, recreation, and keeping recent
 * cards out of new rounds. startGame reaches the game through the third menu tile and the
 * chooser's start button. slot maps screen slots to card indexes through
 * getLastRandomCardPositions, where index 0 is the named card. CARDS, YES and NO are parallel
 * arrays: entry i is slot i's card view and its two marks.
 */
package com.vallavio.android.flashcardsusen;

import android.view.View;
import android.widget.TextView;

import com.vallavio.android.flashcardsusen.datasource.CardModel;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;
import com.vallavio.android.flashcardsusen.find_card.FindCardActivity;
import com.vallavio.android.flashcardsusen.find_card.FindCardSetsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FindCardTest {

    /**
     * Product id sent when a set the player does not own is tapped in the chooser.
     */
    static final String FIND_GAME = "com.vallavio.android.flashcards.full_game.usen";
    static final int[] CARDS = {R.id.fp_question_card_1, R.id.fp_question_card_2, R.id.fp_question_card_3, R.id.fp_question_card_4};
    static final int[] YES = {R.id.fp_question_card_1_yes, R.id.fp_question_card_2_yes, R.id.fp_question_card_3_yes, R.id.fp_question_card_4_yes};
    static final int[] NO = {R.id.fp_question_card_1_no, R.id.fp_question_card_2_no, R.id.fp_question_card_3_no, R.id.fp_question_card_4_no};

    static boolean selected(FindCardSetsActivity chooser, String setName) {
        return Host.tile(chooser, setName).findViewById(R.id.view_cardsets_image_selected).getVisibility() == View.VISIBLE;
    }

    static FindCardActivity startGame() throws Exception {
        FindCardSetsActivity chooser = CardSetsTest.openCollection(R.id.mm_category_3);
        Host.click(chooser, R.id.fp_start);
        FindCardActivity game = Host.next(chooser);
        // Waiting 100 ms lets the first round's voice play.
        Host.idleFor(100);
        return game;
    }

    /** The screen slot that shows the named card, or with right false one that does not. */
    static int slot(FindCardActivity game, boolean right) {
        List<Integer> positions = game.getLastRandomCardPositions();
        for (int i = 0; i < 4; i++) {
            if ((positions.get(i) == 0) == right) {
                return i;
            }
        }
        throw new AssertionError();
    }

    static String named(FindCardActivity game) {
        return ((TextView) game.findViewById(R.id.fp_active_card)).getText().toString();
    }

    @Test
    public void chooserTogglesTheFreeSetAndAsksToBuyTheOthers() throws Exception {
        Host.Billing billing = Host.prepare();
        FindCardSetsActivity chooser = CardSetsTest.openCollection(R.id.mm_category_3);
        View start = chooser.findViewById(R.id.fp_start);
        // Animals starts selected, and deselecting it leaves nothing selected, which disables
        // start.
        assertTrue(selected(chooser, "Animals"));
        assertTrue(start.isEnabled());

        Host.tap(Host.tile(chooser, "Animals"));
        assertFalse(selected(chooser, "Animals"));
        assertFalse(start.isEnabled());

        // Fruits is not owned, so the tap asks to buy FIND_GAME; the stub cancels and Fruits stays
        // unselected.
        Host.tap(Host.tile(chooser, "Fruits"));
        assertEquals(Collections.singletonList(FIND_GAME), billing.buyRequests);
        assertEquals("Error purchasing: User Canceled", Host.latestAlertMessage());
        assertFalse(selected(chooser, "Fruits"));
        assertFalse(start.isEnabled());

        Host.tap(Host.tile(chooser, "Animals"));
        assertTrue(start.isEnabled());
    }

    @Test
    public void ownedGameSelectsAnySetAndStartStoresTheSelection() throws Exception {
        Host.prepare();
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        // With every set owned, Animals is turned off and Toys on, so every card dealt must be a
        // Toys card.
        app.storeAllInOnePurchase();
        FindCardSetsActivity chooser = CardSetsTest.openCollection(R.id.mm_category_3);
        Host.tap(Host.tile(chooser, "Animals"));
        Host.tap(Host.tile(chooser, "Toys"));
        assertTrue(selected(chooser, "Toys"));

        Host.click(chooser, R.id.fp_start);
        FindCardActivity game = Host.next(chooser);
        assertTrue(chooser.isFinishing());
        for (CardModel card : game.getLastRandomCards()) {
            assertTrue(Arrays.asList("ball", "doll", "ro_bot", "car").contains(card.getImage()));
        }

        // Reloading the data source rereads the stored selection, in which only the third set,
        // Toys, is selected.
        app.initFindCardDataSource();
        List<Boolean> restored = new ArrayList<Boolean>();
        for (CardSetModel set : app.getFindCardSets()) {
            restored.add(set.isCardSelected());
        }
        assertEquals(Arrays.asList(false, false, true), restored);
    }

    @Test
    public void roundShowsFourCardsAndNamesOneInTextAndVoice() throws Exception {
        Host.prepare();
        FindCardActivity game = startGame();
        CardModel[] cards = game.getLastRandomCards();
        // The four cards are distinct. The label is card 0's name with =, [ and ] removed, and
        // card 0's voice is the only sound so far.
        assertEquals(4, new HashSet<CardModel>(Arrays.asList(cards)).size());
        assertEquals(cards[0].getName().replace("=", "").replace("[", "").replace("]", ""), named(game));
        assertEquals(Collections.singletonList("voices/" + cards[0].getImage() + ".mp3"), Host.played);
        for (int id : CARDS) {
            assertTrue(((android.widget.ImageView) game.findViewById(id)).getDrawable() != null);
        }
    }

    @Test
    public void wrongTapMarksNoAndRightTapMarksYesThenTheNextRoundComes() throws Exception {
        Host.prepare();
        FindCardActivity game = startGame();
        CardModel[] round = game.getLastRandomCards();
        int wrong = slot(game, false);
        int right = slot(game, true);

        // A wrong tap shows that slot's no mark and plays the wrong sound. The right tap shows yes
        // and plays the correct sound, and no voice follows within 1600 ms.
        game.findViewById(CARDS[wrong]).performClick();
        assertEquals(View.VISIBLE, game.findViewById(NO[wrong]).getVisibility());
        assertEquals("voices/game_wrong.mp3", Host.played.get(Host.played.size() - 1));

        game.findViewById(CARDS[right]).performClick();
        assertEquals(View.VISIBLE, game.findViewById(YES[right]).getVisibility());
        assertEquals("voices/game_correct.mp3", Host.played.get(Host.played.size() - 1));
        Host.idleFor(1600);
        assertEquals("voices/game_correct.mp3", Host.played.get(Host.played.size() - 1));

        // With auto transition on, 2700 ms of real time brings a new round and clears the marks.
        Thread.sleep(2700);
        Host.settle();
        assertNotEquals(Arrays.asList(round), Arrays.asList(game.getLastRandomCards()));
        assertEquals(View.GONE, game.findViewById(YES[right]).getVisibility());
    }

    @Test
    public void withoutAutoTransitionNextIsEnabledAfterTheRightTap() throws Exception {
        Host.prepare();
        // With auto transition off, next stays disabled until the right tap, and the round stays
        // after the wait; next then deals a new round and disables itself again.
        CardsTest.settings("FP_AUTO_TRANSITION", false);
        FindCardActivity game = startGame();
        View next = game.findViewById(R.id.fp_cards_next);
        assertFalse(next.isEnabled());
        assertTrue(game.findViewById(R.id.fp_active_card).getWidth() > 0);

        game.findViewById(CARDS[slot(game, true)]).performClick();
        assertTrue(next.isEnabled());
        CardModel[] round = game.getLastRandomCards();
        Thread.sleep(2700);
        Host.settle();
        assertEquals(Arrays.asList(round), Arrays.asList(game.getLastRandomCards()));

        next.performClick();
        assertNotEquals(Arrays.asList(round), Arrays.asList(game.getLastRandomCards()));
        assertFalse(next.isEnabled());
    }

    @Test
    public void leavingWithTheHomeButtonLetsTheScreenTurnOff() throws Exception {
        Host.prepare();
        FindCardActivity game = startGame();
        // The wake lock is held during the game and released by pressing home.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Host.pressHome(game);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void restartKeepsTheRoundAndClearsTheMarks() throws Exception {
        Host.prepare();
        CardsTest.settings("FP_AUTO_TRANSITION", false);
        FindCardActivity game = startGame();
        CardModel[] round = game.getLastRandomCards();
        int wrong = slot(game, false);
        game.findViewById(CARDS[wrong]).performClick();

        // Restart keeps the same four cards, clears the marks and replays card 0's voice.
        game.findViewById(R.id.fp_cards_restart).performClick();
        assertEquals(Arrays.asList(round), Arrays.asList(game.getLastRandomCards()));
        assertEquals(View.GONE, game.findViewById(NO[wrong]).getVisibility());
        assertEquals("voices/" + round[0].getImage() + ".mp3", Host.played.get(Host.played.size() - 1));
    }

    @Test
    public void soundButtonRepeatsTheVoiceWithItsAdditionalSound() throws Exception {
        Host.prepare();
        CardsTest.settings("FP_AUTO_TRANSITION", false);
        FindCardActivity game = startGame();
        // Next is enabled by hand to deal rounds until card 0 is listed in
        // Host.CARDS_WITH_ADDITIONAL_SOUND.
        while (!Arrays.asList(Host.CARDS_WITH_ADDITIONAL_SOUND).contains(game.getLastRandomCards()[0].getImage())) {
            game.findViewById(R.id.fp_cards_next).setEnabled(true);
            game.findViewById(R.id.fp_cards_next).performClick();
        }
        String card = game.getLastRandomCards()[0].getImage();
        Host.idleFor(1600);
        Host.played.clear();

        // The sound button plays the voice and then the additional sound, while a wrong tap plays
        // only the wrong sound.
        game.findViewById(R.id.fp_cards_sound).performClick();
        Host.idleFor(1600);
        assertEquals(Arrays.asList("voices/" + card + ".mp3", "addsounds/" + card + "_s.mp3"), Host.played);

        Host.played.clear();
        game.findViewById(CARDS[slot(game, false)]).performClick();
        Host.idleFor(1600);
        assertEquals(Collections.singletonList("voices/game_wrong.mp3"), Host.played);
    }

    @Test
    public void roundsLeaveOutRecentCardsAndTakeThemBackWhenThePoolRunsShort() throws Exception {
        Host.prepare();
        // Owning the game and selecting every set gives the largest pool. Thirty rounds are dealt
        // directly, each one cloned as it was dealt.
        FlashCardsApplication.getInstance().storeFindPicturePurchase();
        for (CardSetModel set : FlashCardsApplication.getInstance().getFindCardSets()) {
            set.setCardSelection(true);
        }
        FindCardActivity game = startGame();
        List<CardModel[]> rounds = new ArrayList<CardModel[]>();
        for (int i = 0; i < 30; i++) {
            rounds.add(game.getRandomCards().clone());
        }
        // Two rules are checked. A named card (index 0) stays out of the next five rounds; for
        // example, if round 4 names cat, rounds 5 to 9 hold no cat. The other three cards stay out
        // of the very next round.
        for (int r = 0; r < rounds.size(); r++) {
            for (int later = r + 1; later <= Math.min(r + 5, rounds.size() - 1); later++) {
                assertFalse(Arrays.asList(rounds.get(later)).contains(rounds.get(r)[0]));
            }
            if (r + 1 < rounds.size()) {
                for (int i = 1; i < 4; i++) {
                    assertFalse(Arrays.asList(rounds.get(r + 1)).contains(rounds.get(r)[i]));
                }
            }
        }

        // With only Animals selected the pool runs short, and the game's static fields are cleared
        // before a fresh screen starts. Each round must still hold four distinct cards.
        for (CardSetModel set : FlashCardsApplication.getInstance().getFindCardSets()) {
            set.setCardSelection(set.getName().equals("Animals"));
        }
        FindCardActivity.clearStaticFields();
        FindCardActivity small = Host.launch(FindCardActivity.class, null);
        for (int i = 0; i < 10; i++) {
            assertEquals(4, new HashSet<CardModel>(Arrays.asList(small.getRandomCards())).size());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void autoTransitionHidesRestartNextAndTheSecondSoundButtonInLandscape() throws Exception {
        Host.prepare();
        FindCardActivity game = startGame();
        // In landscape with auto transition, restart and the second sound button are INVISIBLE and
        // next is GONE, while the first sound button stays visible.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.fp_cards_restart).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.fp_cards_next).getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.fp_cards_sound_clone).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.fp_cards_sound).getVisibility());
        assertTrue(game.findViewById(R.id.fp_active_card).getWidth() > 0);
    }

    @Test
    public void autoTransitionHidesRestartAndNextInPortrait() throws Exception {
        Host.prepare();
        FindCardActivity game = startGame();
        // Portrait has no second sound button, leaves restart and next INVISIBLE, and still lays
        // out the name label with a width.
        assertEquals(null, game.findViewById(R.id.fp_cards_sound_clone));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.fp_cards_restart).getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.fp_cards_next).getVisibility());
        assertTrue(game.findViewById(R.id.fp_active_card).getWidth() > 0);
    }

    @Test
    public void recreatedScreenShowsTheSameRoundAndHomeGoesToTheChooser() throws Exception {
        Host.prepare();
        FindCardActivity game = startGame();
        String name = named(game);
        CardModel[] round = game.getLastRandomCards();

        // A second launch with no intent shows the same round and name, so the round is kept
        // across activity instances.
        FindCardActivity again = Host.launch(FindCardActivity.class, null);
        assertEquals(Arrays.asList(round), Arrays.asList(again.getLastRandomCards()));
        assertEquals(name, named(again));

        Host.played.clear();
        // Rotating keeps the name and a single fragment, and the voice plays once more.
        again = Host.turn(again, "+land");
        assertEquals(name, named(again));
        assertEquals(1, again.getSupportFragmentManager().getFragments().size());
        assertEquals(Collections.singletonList("voices/" + round[0].getImage() + ".mp3"), Host.played);

        // Home on the game screen returns to the chooser.
        Host.click(again, R.id.fp_cards_home);
        assertEquals(FindCardSetsActivity.class, Host.next(again).getClass());
    }
}

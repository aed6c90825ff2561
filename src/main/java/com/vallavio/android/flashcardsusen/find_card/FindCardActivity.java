/*
 * Runs the find-card game screen: full screen, kept awake by a wake lock, and hosting
 * FindCardPageFragment. onCreate pools every card of the sets marked selected in the application's
 * find-card list; getRandomCards then draws four distinct cards per round and holds recently drawn
 * ones out of the pool, and getRandomCardPositions shuffles four slots. The current round and its
 * order live in static fields, so getLast* calls return the same round after the activity is
 * recreated, until clearStaticFields resets them. playSound plays a voice file from the expansion
 * file, and on completion an additional sound may follow after 500 ms.
 */
package com.vallavio.android.flashcardsusen.find_card;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.R;
import com.vallavio.android.flashcardsusen.datasource.CardModel;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class FindCardActivity extends FragmentActivity  implements OnCompletionListener {
    private Random rand = new Random();
    /**
     * Static, so the round outlives this instance; null means no round is drawn yet and the next
     * getLast* call draws one.
     */
    private static CardModel[] selectedCards = null;
    private static ArrayList<Integer> randomCardIdxs = null;

    private PowerManager.WakeLock wakeLock;
    private MediaPlayer mMediaPlayer;
    private final Handler mHandler = new Handler();
    private boolean isAddSoundEnabled;

    private ArrayList<CardModel> allSelectedCards = new ArrayList<CardModel>();
    /**
     * Each entry holds the three cards of one round other than card 0; exactly one entry stays
     * between calls, and its cards return to the pool at the end of the following round.
     */
    private ArrayList<CardModel[]> tmpBlockedCardImages = new ArrayList<CardModel[]>();
    /**
     * Card 0 of each round, oldest first; a card stays out of the pool until more than five are
     * queued.
     */
    private ArrayList<CardModel> tmpBlockedCardNames = new ArrayList<CardModel>();

    private String currentSoundName = null;

    public static void clearStaticFields(){
        randomCardIdxs = null;
        selectedCards = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title for this activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_find_cards);

        isAddSoundEnabled = FlashCardsApplication.getInstance().isAddSoundsEnabled();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "KidsCardsLock");
        // Not counted, so the acquire here and the one in onResume are both undone by one release.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getFindCardSets();
        for (CardSetModel modelElement : allCardSetModels){
            if (modelElement.isCardSelected()){
                for (CardModel cardElement : modelElement.getCards()){
                    allSelectedCards.add(cardElement);
                }
            }
        }

        // Volume keys adjust the music stream, the same stream the players use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener( new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        } );
        mMediaPlayer.setOnCompletionListener(this);

        // Create game fragment; a recreated screen gets its own back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = Fragment.instantiate(this, FindCardPageFragment.class.getName());
            //android.R.id.content refers to the content
            //view of the activity!
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment, "fp_game");
            ft.commit();
        }
    }

    public ArrayList<Integer> getLastRandomCardPositions(){
        return (randomCardIdxs != null) ? randomCardIdxs : getRandomCardPositions();
    }

    /**
     * Draws a new order of slots 0 to 3 and stores it in the static field, replacing the previous
     * order.
     */
    public ArrayList<Integer> getRandomCardPositions(){
        randomCardIdxs = new ArrayList<Integer>();
        randomCardIdxs.add(0);
        randomCardIdxs.add(1);
        randomCardIdxs.add(2);
        randomCardIdxs.add(3);
        long seed = System.nanoTime();

        Collections.shuffle(randomCardIdxs, new Random(seed));

        return randomCardIdxs;
    }

    public CardModel[] getLastRandomCards(){
        return (selectedCards != null) ? selectedCards : getRandomCards();
    }

    public CardModel[] getRandomCards(){
        selectedCards = new CardModel[4];
        int randomInt;

        // Empty slot for this round's three cards after card 0; it is filled after the draw, so
        // during the top-up index 0 is the previous round's triple and the last entry is this
        // empty one.
        tmpBlockedCardImages.add(new CardModel[3]);

        // When fewer than four cards remain, the previous round's triple is returned first,
        // otherwise the oldest name card. Example: a pool of 2 gives a need of 2; the first pass
        // adds the triple, the need drops to -1, and the second pass does nothing, leaving 5
        // cards.
        if (allSelectedCards.size() < 4){
            int neededCardsSize = 4 - allSelectedCards.size();
            int neededCount = neededCardsSize;

            for (int i = 0; i < neededCardsSize; i++){
                if (neededCount > 0){
                    if (tmpBlockedCardImages.size() > 1){
                        CardModel[] oldRandomSets = tmpBlockedCardImages.get(0);
                        tmpBlockedCardImages.remove(0);
                        allSelectedCards.addAll(Arrays.asList(oldRandomSets).subList(0, 3));
                        neededCount -= 3;
                    }
                    else if (tmpBlockedCardNames.size() > 0) {
                        CardModel oldRandomCardName = tmpBlockedCardNames.get(0);
                        tmpBlockedCardNames.remove(0);
                        allSelectedCards.add(oldRandomCardName);
                        neededCount--;
                    }
                }
            }
        }

        // Each pick is removed from the pool, so the four cards are distinct; this needs at least
        // four cards after the top-up.
        for (int i = 0; i < 4; i++){
            randomInt = rand.nextInt(allSelectedCards.size());

            selectedCards[i] = allSelectedCards.get(randomInt);

            allSelectedCards.remove(randomInt);
        }

        tmpBlockedCardNames.add(selectedCards[0]);
        tmpBlockedCardImages.get(tmpBlockedCardImages.size() - 1)[0] = selectedCards[1];
        tmpBlockedCardImages.get(tmpBlockedCardImages.size() - 1)[1] = selectedCards[2];
        tmpBlockedCardImages.get(tmpBlockedCardImages.size() - 1)[2] = selectedCards[3];

        // With six queued, the oldest name card returns to the pool, so a card 0 normally stays
        // out for the next five rounds.
        if (tmpBlockedCardNames.size() > 5){
            CardModel oldRandomCardName = tmpBlockedCardNames.get(0);
            tmpBlockedCardNames.remove(0);
            allSelectedCards.add(oldRandomCardName);
        }
        // Returns the previous round's triple, leaving only this round's entry; normally those
        // three cards miss just the next round.
        if (tmpBlockedCardImages.size() > 1){
            CardModel[] oldRandomSets = tmpBlockedCardImages.get(0);
            tmpBlockedCardImages.remove(0);
            for (int i = 0; i < 3; i++){
                allSelectedCards.add(oldRandomSets[i]);
            }
        }

        return selectedCards;
    }

    @Override
    public void onBackPressed() {
        try{
            // Back leads to the set list by starting FindCardSetsActivity and finishing this one;
            // the lock is released first, with any error ignored.
            wakeLock.release();
        } catch (Exception e) {}

        Intent intent = new Intent(this, FindCardSetsActivity.class);
        
        startActivity(intent);        
        finish();
    }   
    
    @Override
    public void onResume() {
        super.onResume();
        // Reacquired on every resume and released in onPause, so the screen is kept on only while
        // this activity is in the foreground.
        wakeLock.acquire();
    }
 
    @Override 
    public void onPause() {
        super.onPause();
        try { wakeLock.release(); } catch (Exception e) { /* ignore */ }
    }

    @Override
    protected void onStop() {
        // The player is released and nulled when the screen stops; playSound and
        // playAdditionalSound create a new one on demand.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onStop();
    }
    
    public void playSound(String name){
    	// Feedback sounds clear the remembered name and cancel any queued additional sound, so
    	// none plays after or over the feedback; any other name is remembered for onCompletion.
    	if ("game_correct".equals(name)
    			|| "game_wrong".equals(name)){
            currentSoundName = null;
            if(mHandler != null ) {
                mHandler.removeCallbacksAndMessages(null);
            }
    	}
        else{
            currentSoundName = name;
        }
    	
        try {
            FlashCardsApplication appInstance = (FlashCardsApplication)getApplication();
            AssetFileDescriptor afd = appInstance.getExpansionFile().getAssetFileDescriptor(appInstance.getXapkName() + "voices/" + name + ".mp3");
            if (mMediaPlayer == null){
	            mMediaPlayer = new MediaPlayer();
	            mMediaPlayer.setOnPreparedListener( new OnPreparedListener() {
	                @Override
	                public void onPrepared(MediaPlayer mp) {
	                    mp.start();
	                }
	            } );     
                mMediaPlayer.setOnCompletionListener(this);
            }
            
            // Stop and then reset put the player back in the idle state from any state, so a new
            // data source can be set even while a sound is playing.
            if (mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
            
            mMediaPlayer.reset();
            
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // simply pass the descriptor
            mMediaPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
            afd.close();
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            Log.e("Flash Cards USEN", "Error with card sound playing. File: " + name + ".mp3");
            e.printStackTrace();
        }
    }

    public void playAdditionalSound(String name) {
        try {
            FlashCardsApplication appInstance = (FlashCardsApplication)getApplication();
            // Additional sounds live under addsounds/ with an _s suffix; a null descriptor means
            // nothing is played.
            AssetFileDescriptor afd = appInstance.getExpansionFile().getAssetFileDescriptor(appInstance.getXapkName() + "addsounds/" + name + "_s.mp3");

            if (afd != null) {
                // A player created here gets no completion listener, unlike the one from onCreate
                // or playSound.
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setOnPreparedListener( new OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    } );
                }

                if (mMediaPlayer.isPlaying()){
                    mMediaPlayer.stop();
                }

                mMediaPlayer.reset();


                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // simply pass the descriptor
                mMediaPlayer.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
                afd.close();
                mMediaPlayer.prepareAsync();
            }
        } catch (IOException | IllegalStateException e) {
            Log.e("Flash Cards USEN", "Error with card sound playing. File: " + name + "_s.mp3");
            e.printStackTrace();
        }
    }

    private void playAdditionalSoundHandler(
            final String cardAbbrev) {
        if (mHandler != null ) {
            // The 500 ms delay sits on mHandler, so a later playSound call with a feedback name
            // can still cancel it before it runs.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playAdditionalSound(cardAbbrev);
                }
            }, 500);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a voice name set by playSound triggers the additional sound; clearing it means that
        // the additional sound's own completion schedules nothing more.
        if (currentSoundName != null && isAddSoundEnabled){
            playAdditionalSoundHandler(currentSoundName);
            currentSoundName = null;
        }
    }
}

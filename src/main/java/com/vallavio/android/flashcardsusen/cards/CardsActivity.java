/*
 * Shows one card set as a full-screen pager of card fragments that wraps around in both
 * directions. It plays each selected card's voice clip from the app's expansion file, and it can
 * run a timed slide show. onCreate picks the set from intent extras. onStart builds the pager at
 * the middle of a 10000-position virtual range, offset by the card index saved in shared
 * preferences, and onStop saves the current card index back under the set's name and tears the
 * pager down. Sound requests go through a Handler with a half-second delay, and a finished main
 * clip may chain to an additional clip. The slide show runs on a Timer thread that reschedules
 * itself and holds a wake lock while it runs.
 */
package com.vallavio.android.flashcardsusen.cards;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.vallavio.android.flashcardsusen.Constant;
import com.vallavio.android.flashcardsusen.DepthPageTransformer;
import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.R;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsLanguagesActivity;
import com.vallavio.android.flashcardsusen.cardsets.CardSetsSecondActivity;
import com.vallavio.android.flashcardsusen.datasource.CardModel;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CardsActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener {	
	/**
	 * Size of the virtual pager range returned by getCount. Starting at its middle, 5000, leaves
	 * about 5000 pages of travel in each direction before an end is reached.
	 */
	private static final int MAX_CARDS_NUMBER = 10000;

	/**
	 * Set to null in onStop; the slide show and its UI runnable check for null before using it.
	 */
	protected NonSwipeableViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private CardSetModel mCardSetModel;
    private MediaPlayer mMediaPlayer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Holds the one pending slide show task; each new schedule cancels the previous task first.
     */
    private TimerTask slideShowTimerTask;
	private boolean isSlideShowEnabled = false;
    private boolean isAddSoundEnabled;
	/**
	 * A single timer thread shared by all slide show tasks. It is cancelled only in onDestroy,
	 * because a cancelled Timer cannot schedule again.
	 */
	private final Timer slideShowTimer = new Timer();
	final Handler mHandler = new Handler();
    /**
     * Seconds between slides, replaced in onStart by the application's setting. The timer delay is
     * this value times 1000, so 3 gives 3000 ms.
     */
    private int slideShowChangeTime = 3;
    /**
     * Card index of the last main clip started, or -1 once its additional clip has been queued.
     * This stops the additional clip's own completion from chaining again.
     */
    private int currentSoundPosition = -1;
    /**
     * Chooses both which set list is loaded and which list screen onBackPressed opens.
     */
    private int cardsSetIndex;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_cards);
		
		Intent intent = getIntent();
		// This index selects a set within the list, not a card; the card comes from saved
		// preferences in onStart.
		int page = intent.getIntExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", 0);
		cardsSetIndex = intent.getIntExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", Constant.CARD_SET_FIRST);
		
		ArrayList<CardSetModel> arrayList = FlashCardsApplication.getInstance().getmCardSetByIndex(cardsSetIndex);
		mCardSetModel = arrayList.get(page);
        isAddSoundEnabled = FlashCardsApplication.getInstance().isAddSoundsEnabled();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only in enableSlideShow and released in disableSlideShow.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "KidsCardsLock");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		SharedPreferences mPreferences = getSharedPreferences("Flash Cards USEN", Context.MODE_PRIVATE);
		// Saved card index for this set, keyed by set name; it is 0 the first time a set is
		// opened.
		int cardPosition = mPreferences.getInt(mCardSetModel.getName(), 0);
        mPager = (NonSwipeableViewPager) findViewById(R.id.cards_pager);
        mPagerAdapter = new CardsSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOffscreenPageLimit(1);
        mPager.setPageTransformer(true, new DepthPageTransformer());
        // Example: saved card 3 gives item 5003, which getRealPosition maps back to card 3.
        mPager.setCurrentItem(cardPosition + MAX_CARDS_NUMBER / 2);
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
                CardsSlidePagerAdapter adapter = (CardsSlidePagerAdapter) mPager.getAdapter();
				// The pager position is turned into a card index before the delayed sound request
				// is queued.
				playSoundHandler(adapter.getRealPosition(position));
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
        
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mMediaPlayer = new MediaPlayer();
		// Playback starts only when the asynchronous prepare started in playSound finishes.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		mMediaPlayer.setOnCompletionListener(this);

        // Sets with a store link show the dialog first, so the first card is voiced only if the
        // user presses resume.
        if (mCardSetModel.getmLink() != null) {
            showAdAlert(cardPosition);
        } else {
            playSoundHandler(cardPosition);
        }
		
		slideShowChangeTime = FlashCardsApplication.getInstance().getSlideShowChangeTime();
	}

	/**
	 * Queues playSound 500 ms later on the main thread. When it runs, playSound clears every other
	 * request still queued on mHandler, including additional-sound requests.
	 */
	private void playSoundHandler(final int cardPosition) {
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					playSound(cardPosition);
				}
			}, 500);
		}
	}

    /**
     * Uses the same 500 ms delay, which leaves a short gap between the main clip and the
     * additional clip.
     */
    private void playAdditionalSoundHandler(final int cardPosition) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    playAdditionalSound(cardPosition);
                }
            }, 500);
        }
    }

	/**
	 * position is the card index voiced if the user resumes. The dialog cannot be cancelled, so
	 * the user must pick a button. The store button tries a market: URI first and falls back to
	 * the web store page when no app handles it.
	 */
	private void showAdAlert(final int position) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(mCardSetModel.getmTitleAlert()).setMessage(mCardSetModel.getmAlert())
    	.setNegativeButton(R.string.alert_resume, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                playSoundHandler(position);
			}
		}).setCancelable(false).setPositiveButton(getString(R.string.alert_google_market), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
            	try {
            		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mCardSetModel.getmLink()));
            		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);            		
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
		                    Uri.parse("http://play.google.com/store/apps/details?id=" + mCardSetModel.getmLink())));
				}
			}
		});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
	}

	@Override
	public void onBackPressed() {
        // Go back to the card set list this set belongs to
        Class<?> activity;
        // The second and languages lists have their own screens; any other index returns to the
        // main list.
        switch (cardsSetIndex) {
            case Constant.CARD_SET_SECOND:
                activity = CardSetsSecondActivity.class;
                break;
            case Constant.CARD_SET_LANGUAGES:
                activity = CardSetsLanguagesActivity.class;
                break;
            default:
                activity = CardSetsActivity.class;
                break;
        }

		// Opens the list screen explicitly and finishes instead of calling super, so back always
		// lands on the set's own list.
		Intent intent = new Intent(this, activity);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * Runs on the Timer thread and is synchronized with enable and disable, so the flag and the
	 * task field change together. It advances the pager on the UI thread and then schedules the
	 * next call.
	 */
	private synchronized void setNextSlide() {
		// mPager is nulled in onStop, which ends the slide show chain, as does a disable that came
		// while this task was already running.
		if (mPager == null || !isSlideShowEnabled) {
			disableSlideShow();
		} else {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mPager != null) {
						// Jumps without animation. onPageSelected still fires, so each slide is
						// voiced, and getRealPosition wraps the growing position back onto the
						// cards.
						mPager.setCurrentItem(mPager.getCurrentItem()+1, false);
					}
				}
			});
			
			// The field still points at the task that is now running, so cancelling it only
			// prevents that task from rerunning.
			if (slideShowTimerTask != null) {
				slideShowTimerTask.cancel();
				slideShowTimer.purge();
			}
			
			slideShowTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					setNextSlide();
				}
			};
			
			slideShowTimer.schedule(slideShowTimerTask, slideShowChangeTime * 1000);
		}
	}
	
	/**
	 * Schedules the first advance one full interval from now rather than immediately, and holds
	 * the wake lock so the screen stays on while slides change.
	 */
	public synchronized void enableSlideShow() {
		isSlideShowEnabled = true;
		
		if (slideShowTimerTask != null) {
			slideShowTimerTask.cancel();
			slideShowTimer.purge();
		}
		
		slideShowTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				setNextSlide();
			}
		};
		
		slideShowTimer.schedule(slideShowTimerTask, slideShowChangeTime * 1000);
		wakeLock.acquire();
	}
	
	/**
	 * This also runs from onPause and the back key when no slide show was started. The empty catch
	 * absorbs the exception that release throws when the lock is not held.
	 */
	public synchronized void disableSlideShow() {
		isSlideShowEnabled = false;
		if (slideShowTimerTask != null) {
			slideShowTimerTask.cancel();
			slideShowTimer.purge();
		}

		try {
			wakeLock.release();
		} catch (Exception e) {}
	}
	
	public boolean getSlideShowState() {
		return isSlideShowEnabled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Stops the slide show before the default handling, which leads to onBackPressed.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	disableSlideShow();
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		disableSlideShow();
	}
	
	@Override
	public void onStop() {
		// The card index is saved through a synchronous commit before the pager is dropped, so the
		// next onStart can restore it.
		if (mPager != null) {
	        CardsSlidePagerAdapter adapter = (CardsSlidePagerAdapter) mPager.getAdapter();
			int position = adapter.getRealPosition(mPager.getCurrentItem());
	        SharedPreferences mPreferences = getSharedPreferences("Flash Cards USEN", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mPreferences.edit();
	        editor.putInt(mCardSetModel.getName(), position);
	        editor.commit();
			
			// Removing the listener keeps page changes during teardown from queueing new sound
			// requests.
			mPager.setOnPageChangeListener(null);
			mPager = null;
			mPagerAdapter = null;
		}
		
		// A sound request still queued would build a new player after this one is released.
		mHandler.removeCallbacksAndMessages(null);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Ends the slide show timer's thread with the screen.
		slideShowTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Records position for onCompletion and drops pending handler work. It then opens the clip at
	 * the expansion file's base name plus a folder plus the card's sound name plus ".mp3". The
	 * player is rebuilt if onStop released it, and reset returns it to the idle state that
	 * setDataSource requires.
	 */
	public void playSound(int position) {
        currentSoundPosition = position;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		
		// A position outside the card array throws here; only IOException and
		// IllegalStateException are caught.
		CardModel cardModel = mCardSetModel.getCards()[position]; 
		try {
            FlashCardsApplication app = (FlashCardsApplication) getApplication();
            String voiceDir = mCardSetModel.getmLink() != null ? "adbase/" : "voices/"; //For the set of ads, you need to listen to other voices.
            AssetFileDescriptor fileDescriptor = app.getExpansionFile().getAssetFileDescriptor(app.getXapkName() + voiceDir + cardModel.getSound() + ".mp3");
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mMediaPlayer.setOnCompletionListener(this);
			}
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			// The player does not need the descriptor to stay open once setDataSource returns.
			fileDescriptor.close();
			mMediaPlayer.prepareAsync();
			
		} catch (IOException e) {
			Log.e("Flash Cards USEN", "Error with card sound playing. Card name " + cardModel.getName() + ", file: " + cardModel.getImage() + ".mp3");
			e.printStackTrace();
		} catch (IllegalStateException e) {
            Log.e("Flash Cards USEN", "Error with card sound playing. Card name " + cardModel.getName() + ", file: " + cardModel.getImage() + ".mp3");
            e.printStackTrace();
        }
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Chains only after a main clip, with additional sounds turned on and no slide show
        // running. Resetting to -1 keeps the additional clip's own completion from chaining again.
        if (currentSoundPosition != -1 && isAddSoundEnabled && !isSlideShowEnabled) {
            playAdditionalSoundHandler(currentSoundPosition);
            currentSoundPosition = -1;
        }
    }

    /**
     * Looks up the card's image name plus "_s.mp3" in the addsounds folder. A null descriptor
     * means the card has no additional clip, and nothing plays.
     */
    public void playAdditionalSound(int position) {
        CardModel cardModel = mCardSetModel.getCards()[position];
        try {
            FlashCardsApplication app = (FlashCardsApplication) getApplication();
            String voiceDir = "addsounds/";
            AssetFileDescriptor fileDescriptor = app.getExpansionFile().getAssetFileDescriptor(app.getXapkName() + voiceDir + cardModel.getImage() + "_s.mp3");
            if (fileDescriptor != null) {
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    mMediaPlayer.setOnCompletionListener(this);
                }
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();
                mMediaPlayer.prepareAsync();
            }
        } catch (IOException | IllegalStateException e) {
            Log.e("Flash Cards USEN", "Error with card sound playing. Card name " + cardModel.getName() + ", file: " + cardModel.getImage() + "_s.mp3");
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a fresh fragment for each position; the state adapter keeps only nearby pages alive.
     */
    private class CardsSlidePagerAdapter extends FragmentStatePagerAdapter {
		
        public CardsSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
        	int realPosition = getRealPosition(position);
        	CardsPageFragment fragment = new CardsPageFragment();
            fragment.setRetainInstance(true);
        	fragment.setCardSetModel(mCardSetModel);
        	fragment.setCardModel(mCardSetModel.getCards()[realPosition]);
            return fragment;
        }
        
        // Maps a pager position, counted from the middle of the virtual range, onto a card index
        public int getRealPosition(int position) {
        	// Example with 4 cards: position 5006 gives shift 6, and 6 - 1*4 = 2. Position 4997
        	// gives shift -3, remainder 3, card 4-3 = 1. Position 4996 gives remainder 0, card 0.
        	int shift = position - MAX_CARDS_NUMBER / 2; 
        	int length = mCardSetModel.getCards().length;
			int realPosition = 0;
			if (shift >= 0) {
				realPosition = (shift - (int)Math.floor((float)shift/length)*length);
			} else {
				shift = Math.abs(shift) - (int)Math.floor((float)Math.abs(shift)/length)*length;
				if (shift == 0) {
					realPosition = 0;
				} else {
					realPosition = length - shift;
				}
			}
			
			// Clamps the result into the valid card range 0 to length-1.
			if (realPosition < 0) {
				realPosition = 0;
			} else if (realPosition > length-1) {
				realPosition = length - 1;
			}
			return realPosition;
		}

        @Override
        public int getCount() {
            // The count is fixed no matter how many cards the set has; the cards repeat across the
            // whole range.
            return MAX_CARDS_NUMBER;
        }
    }
}

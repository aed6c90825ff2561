/*
 * Lists the second card set collection as pages of a ViewPager, each page a
 * CardSetsPageSecondFragment made by the inner adapter. The static mPosition carries the current
 * page across instances: onPause and onResume copy the pager's page into it, and onCreate opens
 * the pager there. Tapping a card set opens CardsActivity for the first three sets or when the
 * collection is owned. Otherwise it starts a purchase through the application's shop handler,
 * whose results come back through onActivityResult. Back and the home button lead to
 * MainMenuActivity and finish this activity, and onDestroy disposes every model in the shared
 * list.
 */
package com.vallavio.android.flashcardsusen.cardsets;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavio.android.flashcardsusen.Constant;
import com.vallavio.android.flashcardsusen.CardSetsAbstractActivity;
import com.vallavio.android.flashcardsusen.DrawHelper;
import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.MainMenuActivity;
import com.vallavio.android.flashcardsusen.R;
import com.vallavio.android.flashcardsusen.cards.CardsActivity;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class CardSetsSecondActivity extends CardSetsAbstractActivity {
	
	/**
	 * Static, so the last page outlives this activity and is shared by every instance. onPause and
	 * onResume update it, and onCreate opens the pager there.
	 */
	static int mPosition = 0; 
	
	private ViewPager mPager;
    private CardSetsSlidePagerAdapter mPagerAdapter;
    /**
     * Read in onCreate from saved state first, then from the launching intent, defaulting to
     * VISIBLE.
     */
    int mPagerVisibility = View.VISIBLE;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Log.i("Flash Cards USEN", "Card sets Second activity has been launched.");
        
		// Window features must be requested before setContentView, which comes after.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide header
		getWindow().setFlags( // hide status bar
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_cardsets);
		// The volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if(savedInstanceState != null) {
            mPagerVisibility = savedInstanceState.getInt("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY");
		} else {
			// retrieve pager visibility passed by the launching intent
			mPagerVisibility = getIntent().getIntExtra("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY", View.VISIBLE);
		}
		
		DrawHelper drawHelper = new DrawHelper(this);

		FrameLayout bottomPanel = (FrameLayout)findViewById(R.id.cardsets_bottom_panel);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, drawHelper.dpToPx(Constant.CARD_SETS_PAGE_BOTTOM_PANEL_HEIGHT)); // height 22dp
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomPanel.setLayoutParams(imageParams);
		
		// set card set title and header
		RelativeLayout cardSetTopPanel = (RelativeLayout)findViewById(R.id.cardset_panel);
		RelativeLayout.LayoutParams topPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, drawHelper.dpToPx(Constant.CARD_SETS_PAGE_TOP_PANEL_HEIGHT)); // height 30dp
		cardSetTopPanel.setLayoutParams(topPanelParams);
		TextView tv_second_collection = (TextView) findViewById(R.id.cardset_title);
		tv_second_collection.setText(R.string.second_collection);	

		ImageButton homeButton = (ImageButton)findViewById(R.id.fp_home);
		homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Log.e("Flash Cards USEN", "Application build: " + android.os.Build.BRAND);
		// make sure the shop handler is created
		FlashCardsApplication.getInstance().getShopAndroidHandler();
		
		mPager = (ViewPager) findViewById(R.id.cardsets_pager);
		mPager.setVisibility(mPagerVisibility);
        mPagerAdapter = new CardSetsSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Runs after setAdapter so the pager knows its page count; a stored page beyond that count
        // is clamped by the pager.
        mPager.setCurrentItem(mPosition);
        
        // Bind the circle indicator to the pager
        CirclePageIndicator circleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        circleIndicator.setViewPager(mPager);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Notifying makes the pager call getCount again and, since getItemPosition returns
		// POSITION_NONE, build every page afresh.
		notifyAdapterChanges();
	}
	
	@Override
	protected void onResume(){
		// save current page of pager first (before we call super())
		if(mPager != null) {
			mPosition = mPager.getCurrentItem();
		}
		
		// Rebuilds the pages on each resume so they reflect the current card set list.
		notifyAdapterChanges();
		
		super.onResume();

		// set reference to this activity in Application class
		FlashCardsApplication.setCardSetsActivity(this);
		
		// try to free more memory
		System.gc();
	}
	
	/**
	 * The shop handler sees every result first; only results it reports as unhandled reach the
	 * superclass.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!FlashCardsApplication.getInstance().getShopAndroidHandler().onActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	/**
	 * Restart this activity on the current pager page
	 */
	public void runPurchasedCardSet() {
        // Relaunches with the launching intent plus extras that force the pager visible. finish
        // removes this instance so only the new one remains.
        Intent intent = getIntent();
        intent.putExtra("com.vallavio.android.flashcards.CARD_SET_SCROLL_PAGE_POSITION", mPager.getCurrentItem());
        intent.putExtra("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY", View.VISIBLE);
        startActivity(intent);
        finish();
	}

	@Override
	public void refreshViews() {
		// Any exception from notifying is printed and dropped, so callers never see it.
		try {
			notifyAdapterChanges();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onCardSetViewSelected(CardSetModel cardSetModel) {
		
		// start card set activity
		final ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSetsSecond(); 
		
		int cardSetPosition = allCardSetModels.indexOf(cardSetModel);
		// Sets at index 0 to 2 open without a purchase. From index 3 on, the collection must be
		// owned, or else the purchase flow starts.
		if(cardSetPosition < 3 || isAllOwned()) {
			Intent cardsActivityIntent = new Intent(this, CardsActivity.class);
			// pass active card set position
			cardsActivityIntent.putExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", cardSetPosition);
			// Tells CardsActivity which collection the card set index refers to.
			cardsActivityIntent.putExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", Constant.CARD_SET_SECOND);
			startActivity(cardsActivityIntent);
			finish();
		} else {
			purchaseAll();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always leads to the main menu rather than the previous screen, and this activity is
		// finished.
		Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
		startActivity(mainMenuIntent);
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("com.vallavio.android.flashcards.CARD_SET_SCROLL_PAGE_POSITION", mPager.getCurrentItem());
	    // onCreate reads this visibility back before looking at the intent.
	    outState.putInt("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY", mPager.getVisibility());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mPager != null) {
			// Keeps the page in the static field for the next instance.
			mPosition = mPager.getCurrentItem();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public class CardSetsSlidePagerAdapter extends FragmentPagerAdapter {
		
		private DrawHelper mDrawHelper;
		/**
		 * A value of -1 means no count has been reported yet, so the first getCount never
		 * notifies.
		 */
		private int pagesCount = -1;
		/**
		 * Cached list size. It is refetched while it is 0, so an empty list is asked for again on
		 * each call.
		 */
		private int cardSetModelsCount;

	    public CardSetsSlidePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
	        // Return a page fragment for this position
	    	CardSetsPageSecondFragment cardSetsPageFragment = new CardSetsPageSecondFragment();
	    	cardSetsPageFragment.pagePosition = position;
	        return cardSetsPageFragment;
	    }

	    @Override
	    public int getCount() {
	    	if(mDrawHelper == null) {
	    		mDrawHelper = new DrawHelper(getBaseContext());
	    	}
	    	if(cardSetModelsCount == 0) {
	    		cardSetModelsCount = FlashCardsApplication.getInstance().getCardSetsSecond().size();
	    	}
	    	// Float division lets ceil round up: 10 sets on a 3 by 2 grid give ceil(10/6.0) = 2
	    	// pages, where integer division would give 1.
	    	int currentPagesCount = (int)Math.ceil((float)cardSetModelsCount / (mDrawHelper.getCardSetColumns()*mDrawHelper.getCardSetRows()));
	    	// if current size of adapter changed, notify about it
	    	if (currentPagesCount != pagesCount && pagesCount != -1) {
	    		// Resetting to -1 before notifying means the getCount call the pager makes while
	    		// handling the notice finds -1 and does not notify again.
	    		pagesCount = -1;
	    		this.notifyDataSetChanged();
	    	}
	    	
	    	this.pagesCount = currentPagesCount;
	        return pagesCount;
	    }
	    
	    @Override
	    public int getItemPosition(Object object) {
	        // POSITION_NONE makes the pager drop and recreate every page fragment on each
	        // notifyDataSetChanged.
	        return POSITION_NONE;
	    }

	}
	
	private void notifyAdapterChanges() {
		if(mPagerAdapter != null) {
			mPagerAdapter.notifyDataSetChanged();
		} else if (mPager != null) {
			// Fallback for when the field is null but the pager exists.
			mPager.getAdapter().notifyDataSetChanged();
		}
	}

	public void purchaseAll() {
		// Starts the purchase through the shop handler; isAllOwned checks the same product id.
		FlashCardsApplication.getInstance().getShopAndroidHandler().buyPurchase("com.vallavio.android.flashcards.secondpak.usen");		
	}

	@Override
	public boolean isAllOwned() {
		// True when the application reports the second pack or the all-in-one purchase as owned.
		// Only when neither is set does it ask the shop handler about this collection's product.
		return !(FlashCardsApplication.getInstance().isSecondPackPurchaseOwned() || FlashCardsApplication.getInstance().isAllInOnePurchaseOwned())
				? FlashCardsApplication.getInstance().getShopAndroidHandler().isPurchaseOwned("com.vallavio.android.flashcards.secondpak.usen") : true;
	}
	
	@Override
	protected void onDestroy() {
		ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSetsSecond();
		// Disposes every model in the shared list, not only those shown, before the activity is
		// destroyed.
		for(int i=0; i<allCardSetModels.size(); i++) {
			allCardSetModels.get(i).dispose();
		}
		super.onDestroy();
	}
}

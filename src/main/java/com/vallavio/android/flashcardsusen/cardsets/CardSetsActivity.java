/*
 * Shows the main collection of card sets as swipeable pages of tiles with a page indicator. A tile
 * tap goes either to CardsActivity or to the full-purchase flow. The page count is the size of the
 * application's card-set list divided by the grid size from DrawHelper, and each page is a
 * CardSetsPageFragment told its page number. The static mPosition keeps the current page across
 * instances: onPause and onResume record it and onCreate restores it. Purchase results arrive
 * through onActivityResult and the shop handler, and refreshViews rebuilds the pages.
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

public class CardSetsActivity extends CardSetsAbstractActivity{
	private ViewPager mPager;
	private CardSetsSlidePagerAdapter mPagerAdapter;
	/**
	 * Static, so the last page survives this activity being finished and recreated; every instance
	 * of this class shares it.
	 */
	static int mPosition = 0;
	/**
	 * Pager visibility, read from saved state or the launching intent in onCreate and written back
	 * in onSaveInstanceState.
	 */
	int mPagerVisibility = View.VISIBLE;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i("Flash Cards USEN", "Card sets acitivity has been launched.");
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cardsets);
        
        // While this screen is shown, the hardware volume keys change the media stream volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        // After recreation the saved visibility wins; on a fresh launch the intent extra is used,
        // defaulting to VISIBLE when it is absent.
        if (savedInstanceState != null) {        	
        	mPagerVisibility = savedInstanceState.getInt("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY");
        } else {
        	mPagerVisibility = getIntent().getIntExtra("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY", View.VISIBLE);
        }
        
        DrawHelper drawHelper = new DrawHelper(this);        
        FrameLayout bottomPanel = (FrameLayout) findViewById(R.id.cardsets_bottom_panel);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            		drawHelper.dpToPx(Constant.CARD_SETS_PAGE_BOTTOM_PANEL_HEIGHT));
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomPanel.setLayoutParams(imageParams);
        
        RelativeLayout cardSetTopPanel = (RelativeLayout) findViewById(R.id.cardset_panel);
        RelativeLayout.LayoutParams topPanelParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        		drawHelper.dpToPx(Constant.CARD_SETS_PAGE_TOP_PANEL_HEIGHT));
        cardSetTopPanel.setLayoutParams(topPanelParams);
        
        TextView titleView = (TextView) findViewById(R.id.cardset_title);
        titleView.setText(R.string.first_collection);
        ImageButton homeButton = (ImageButton) findViewById(R.id.fp_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				onBackPressed();
			}
		});
                
        Log.e("Flash Cards USEN", "Application build: " + Build.BRAND);        
        FlashCardsApplication.getInstance().getShopAndroidHandler();
        
        mPager = (ViewPager)findViewById(R.id.cardsets_pager);
        mPager.setVisibility(mPagerVisibility);
        mPagerAdapter = new CardSetsSlidePagerAdapter(getSupportFragmentManager());        
        mPager.setAdapter(mPagerAdapter);        
        // Restores the page recorded in the static mPosition by an earlier onPause or onResume.
        mPager.setCurrentItem(mPosition);
        
        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circleIndicator.setViewPager(mPager);        		
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);    	
    	// Rebuilds the pages so getCount can pick up the column and row counts for the new
    	// configuration.
    	notifyAdapterChanges();
	}
    
    @Override
    protected void onResume() {	
    	if (mPager != null) {
    		// Records the current page, then rebuilds all pages, which getItemPosition forces the
    		// pager to recreate.
    		mPosition = mPager.getCurrentItem();
    	}
		
		notifyAdapterChanges();
		
		super.onResume();
		
		// Registers this screen with the application object on every resume.
		FlashCardsApplication.setCardSetsActivity(this);
		System.gc();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The shop handler sees the result first; only results it does not claim reach the base
		// class.
		boolean resultFromIAB = FlashCardsApplication.getInstance().getShopAndroidHandler().onActivityResult(requestCode, resultCode, data);
		if(!resultFromIAB)
			super.onActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * Pager adapter whose pages are fragments built on demand; every getCount call recomputes the
	 * page count.
	 */
	public class CardSetsSlidePagerAdapter extends FragmentPagerAdapter {
		
		private int cardSetModelsCount;
		private int pagesCount = -1;
		private DrawHelper mDrawHelper;
		
		
		public CardSetsSlidePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}
		
		@Override
		public Fragment getItem(int position) {
			CardSetsPageFragment createdItem = new CardSetsPageFragment();
			createdItem.pagePosition = position;			
			return createdItem;
		}

		@Override
		public int getCount() {
			if (mDrawHelper == null) {
				mDrawHelper = new DrawHelper(getBaseContext());
			}
			// The set count is read once and then cached; while it is 0 it is read again on each
			// call.
			if (cardSetModelsCount == 0) {
				cardSetModelsCount = FlashCardsApplication.getInstance().getCardSets().size();				
			}
			 
			// Pages are rounded up: 25 sets on a 3 by 2 grid give ceil(25 / 6) = 5, so the last
			// page is only partly filled.
			int currentPagesCount = (int) Math.ceil((float) cardSetModelsCount / (mDrawHelper.getCardSetColumns() * mDrawHelper.getCardSetRows()));
			// When the grid has changed since the last call, pagesCount is reset to -1 before
			// notifying. The pager's re-read of getCount during the notification then sees -1,
			// skips this branch and does not notify again.
			if (currentPagesCount != pagesCount && pagesCount != -1) {
				pagesCount = -1;
				notifyDataSetChanged();				
			}
			pagesCount = currentPagesCount;			
			return  pagesCount;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard and recreate every page on each
			// notifyDataSetChanged, so the pages always reflect the current models and ownership.
			return POSITION_NONE;
		}
	}
	
	/**
	 * Relaunches this screen with its own intent, carrying the current page and a visible pager.
	 * This instance then finishes, so the new one builds every tile afresh.
	 */
	public void runPurchasedCardSet() {
		Intent intent = getIntent();
		intent.putExtra("com.vallavio.android.flashcards.CARD_SET_SCROLL_PAGE_POSITION", mPager.getCurrentItem());
		intent.putExtra("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY", View.VISIBLE);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void refreshViews() {
		try {
			// Any exception while notifying is printed and swallowed, so callers never see a
			// failure.
			notifyAdapterChanges();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void onCardSetViewSelected(CardSetModel cardSetModel) {
        ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSets();
        int cardSetPosition = allCardSetModels.indexOf(cardSetModel);
		// The first three sets (indices 0 to 2) and sets with a link always open. For example,
		// index 5 without a link starts the full purchase unless isAllOwned is true. A model not
		// in the list gives index -1 and opens.
		if (cardSetPosition >= 3 && cardSetModel.getmLink() == null && !isAllOwned()) {
        	purchaseAll();
        	
        } else {
    		Intent intent = new Intent(this, CardsActivity.class);
    		intent.putExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", cardSetPosition);
    		// This screen passes CARD_SET_FIRST as the set position; the languages screen passes
    		// CARD_SET_LANGUAGES.
    		intent.putExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", Constant.CARD_SET_FIRST);
    		startActivity(intent);
    		finish();
        }                
	}
	
    @Override
	public void onBackPressed() {
    	// go back to the main menu
    	Intent intent = new Intent(this, MainMenuActivity.class);		
		// The menu is started explicitly and this screen finished, instead of relying on the back
		// stack.
		startActivity(intent);
		finish();
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the pager's current page and visibility
        outState.putInt("com.vallavio.android.flashcards.CARD_SET_SCROLL_PAGE_POSITION", mPager.getCurrentItem());
        outState.putInt("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY", mPager.getVisibility());        
    }
    
    @Override
	protected void onPause() {	
    	super.onPause();
    	
		if (mPager != null) {
    		// Recorded here as well as in onResume, so the static position is current whenever the
    		// activity leaves the foreground.
    		mPosition = mPager.getCurrentItem();
    	}		
    }
    
    @Override
	protected void onStop() {	
    	super.onStop();
    }
        
    private void notifyAdapterChanges() {
		if (mPagerAdapter != null) {			
			// Falls back to the pager's own adapter when the field is unset; with neither set,
			// nothing happens.
			mPagerAdapter.notifyDataSetChanged();			
		} else if (mPager != null) {			
			mPager.getAdapter().notifyDataSetChanged();
		}	
	}    
		
	public void purchaseAll() {
		
		FlashCardsApplication.getInstance().getShopAndroidHandler().buyPurchase("com.vallavio.android.flashcards.full_purchase.usen");	
		
	}
	
	@Override
	public boolean isAllOwned() {
		// Any one of the application's three purchase flags counts as owning everything and skips
		// the shop query.
		boolean allOwned = (FlashCardsApplication.getInstance().isOldPurchaseOwned()) || (FlashCardsApplication.getInstance().isNewPurchaseOwned()) || (FlashCardsApplication.getInstance().isAllInOnePurchaseOwned());
		if (allOwned) {
			return allOwned;
		}
		
		// Otherwise the shop handler is asked whether the full-purchase product is owned.
		return FlashCardsApplication.getInstance().getShopAndroidHandler().isPurchaseOwned("com.vallavio.android.flashcards.full_purchase.usen");
	}
	
	@Override
	protected void onDestroy() {
		ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSets();
		// Every model in the application's shared list is disposed whenever this screen is
		// destroyed, including after runPurchasedCardSet or onBackPressed finish it.
		for (CardSetModel model : allCardSetModels) {
			model.dispose();
		}
		super.onDestroy();
	}
}

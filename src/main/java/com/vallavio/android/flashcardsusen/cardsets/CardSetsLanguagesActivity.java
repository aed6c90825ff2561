/*
 * Shows the language card sets, taken from the application's ads list, as swipeable pages of
 * CardSetsPageLanguageFragment tiles with a page indicator, and opens CardsActivity for any tapped
 * set. Page tracking works as on the main card-sets screen: a static mPosition is recorded in
 * onPause and onResume and restored in onCreate. The adapter's page count is the list size divided
 * by DrawHelper's grid size, rounded up. isAllOwned always returns true, and no purchase is
 * started here.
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

public class CardSetsLanguagesActivity extends CardSetsAbstractActivity{
	private ViewPager mPager;
	private CardSetsSlidePagerAdapter mPagerAdapter;
	/**
	 * Static, so the last page survives recreation of this activity; it is shared by all instances
	 * of this class but is separate from the main screen's field.
	 */
	static int mPosition = 0;
	int mPagerVisibility = View.VISIBLE;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i("Flash Cards USEN", "Card sets Language activity has been launched.");
        // Must be requested before setContentView adds content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cardsets);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        // Saved visibility takes precedence after recreation; otherwise the intent extra is used,
        // with VISIBLE as the default.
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
        titleView.setText(R.string.study_languages);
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
        // Returns to the page stored in the static mPosition.
        mPager.setCurrentItem(mPosition);
        
        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circleIndicator.setViewPager(mPager);
                		
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);    	
    	// Rebuilding lets getCount recompute pages for the grid of the new configuration.
    	notifyAdapterChanges();
	}
    
    @Override
    protected void onResume() {	
    	if (mPager != null) {
    		// Records the current page before all page fragments are rebuilt.
    		mPosition = mPager.getCurrentItem();
    	}
		
		notifyAdapterChanges();
		
		super.onResume();
		
		// Registers this screen with the application object, replacing any card-sets screen
		// registered before.
		FlashCardsApplication.setCardSetsActivity(this);		
		System.gc();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results claimed by the shop handler stop here; only unclaimed ones go to the base class.
		boolean resultFromIAB = FlashCardsApplication.getInstance().getShopAndroidHandler().onActivityResult(requestCode, resultCode, data);
		if(!resultFromIAB)
			super.onActivityResult(requestCode, resultCode, data);
	}
    
	public class CardSetsSlidePagerAdapter extends FragmentPagerAdapter {
		
		private int cardSetModelsCount;
		private int pagesCount = -1;
		private DrawHelper mDrawHelper;
		
		public CardSetsSlidePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);			
		}
		
		@Override
		public Fragment getItem(int position) {
			CardSetsPageLanguageFragment createdItem = new CardSetsPageLanguageFragment();
			createdItem.pagePosition = position;			
			return createdItem;
		}

		@Override
		public int getCount() {
			if (mDrawHelper == null) {
				mDrawHelper = new DrawHelper(getBaseContext());
			}
			// Counts the ads list, not the main card-set list; the count is cached once it is
			// nonzero.
			if (cardSetModelsCount == 0) {
				cardSetModelsCount = FlashCardsApplication.getInstance().getCardSetsAds().size();				
			}
			 
			// For example, 10 language sets on a 4 by 2 grid give ceil(10 / 8) = 2 pages.
			int currentPagesCount = (int) Math.ceil((float) cardSetModelsCount / (mDrawHelper.getCardSetColumns() * mDrawHelper.getCardSetRows()));
			// Resetting to -1 before notifying keeps the nested getCount call from the
			// notification out of this branch, so it cannot notify again.
			if (currentPagesCount != pagesCount && pagesCount != -1) {
				pagesCount = -1;
				notifyDataSetChanged();				
			}
			pagesCount = currentPagesCount;			
			return  pagesCount;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Forces every page to be recreated on each notifyDataSetChanged.
			return POSITION_NONE;
		}
	}
		
	@Override
	public void refreshViews() {
		try {
			// Exceptions from the notification are printed and not rethrown.
			notifyAdapterChanges();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The position is an index into the ads list. Passing CARD_SET_LANGUAGES as the set position tells
	 * CardsActivity to use that list.
	 */
	public void onCardSetViewSelected(CardSetModel cardSetModel) {
        ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSetsAds();
        // indexOf gives -1 for a model not in the ads list, and that -1 is passed on unchanged.
        int cardSetPosition = allCardSetModels.indexOf(cardSetModel);
        Intent intent = new Intent(this, CardsActivity.class);
		intent.putExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", cardSetPosition);
		intent.putExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", Constant.CARD_SET_LANGUAGES);
		startActivity(intent);
		finish();
	}

    @Override
	public void onBackPressed() {
    	// Always starts the main menu and finishes, whatever the back stack holds.
    	Intent intent = new Intent(this, MainMenuActivity.class);		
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
    		// Keeps the static position current when the screen leaves the foreground.
    		mPosition = mPager.getCurrentItem();    		
    	}		
    }
    
    @Override
	protected void onStop() {	
    	super.onStop();
    }
        
    private void notifyAdapterChanges() {
		// Uses the pager's adapter when the field is null; does nothing when both are null.
		if (mPagerAdapter != null) {			
			mPagerAdapter.notifyDataSetChanged();			
		} else if (mPager != null) {			
			mPager.getAdapter().notifyDataSetChanged();
		}	
	}
		
	@Override
	public boolean isAllOwned() {		
		// Always true, so a CardSetView whose context is this activity never shows its lock.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Disposes every model in the shared ads list when this screen is destroyed.
		ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSetsAds();
		for (CardSetModel model : allCardSetModels) {
			model.dispose();
		}
		super.onDestroy();
	}
}

/*
 * Shows the find-card game's card sets as swipeable pages of grids, lets the user toggle which
 * sets to play, and launches FindCardActivity once at least one set is selected. onCreate sizes
 * the top and bottom panels, restores the pager's visibility, enables the start button only if a
 * model is already selected, and wires a ViewPager with CardSetsSlidePagerAdapter and a circle
 * indicator. Each page is a FindCardSetsPageFragment that calls back into onCardSetViewSelected
 * when a grid item is tapped. Selection state lives on the application-wide CardSetModel list, and
 * the static mPosition carries the last viewed page from one instance to the next.
 */
package com.vallavio.android.flashcardsusen.find_card;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallavio.android.flashcardsusen.Constant;
import com.vallavio.android.flashcardsusen.CardSetsAbstractActivity;
import com.vallavio.android.flashcardsusen.DrawHelper;
import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.MainMenuActivity;
import com.vallavio.android.flashcardsusen.R;
import com.vallavio.android.flashcardsusen.cardsets.CardSetView;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class FindCardSetsActivity extends CardSetsAbstractActivity {

  // cache last position
  static int mPosition = 0;

  private ViewPager mPager;
  private PagerAdapter mPagerAdapter;
  @SuppressWarnings("unused")
  private int additionalPanelHeight = 0;

  private ImageButton startButton;

  /**
   * Visibility applied to the pager in onCreate; it defaults to VISIBLE and is then overwritten
   * from saved state or the launching intent.
   */
  int mPagerVisibility = View.VISIBLE;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_find_cardsets);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // restore the pager visibility
    if (savedInstanceState != null) {
      // On recreation the saved value wins; a missing key yields 0, which equals View.VISIBLE.
      mPagerVisibility =
          savedInstanceState
              .getInt("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY");
    } else {
      mPagerVisibility =
          getIntent().getIntExtra(
              "com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY", View.VISIBLE);
    }

    // panel heights are given in dp
    FrameLayout bottomPanel = (FrameLayout) findViewById(R.id.cardsets_bottom_panel);
    DrawHelper drawHelper = new DrawHelper(this);
    // The panel height is a dp constant converted to pixels, and these params replace whatever the
    // layout file set, pinning the panel to the parent's bottom.
    RelativeLayout.LayoutParams imageParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            drawHelper.dpToPx(Constant.CARD_SETS_PAGE_BOTTOM_PANEL_HEIGHT));
    imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    bottomPanel.setLayoutParams(imageParams);

    LinearLayout cardSetTopPanel = (LinearLayout) findViewById(R.id.fp_panel);
    RelativeLayout.LayoutParams topPanelParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            drawHelper.dpToPx(Constant.CARD_SETS_PAGE_TOP_PANEL_HEIGHT));
    cardSetTopPanel.setLayoutParams(topPanelParams);

    startButton = (ImageButton) findViewById(R.id.fp_start);
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The game's static state is cleared and the current selection stored before launch, and
        // this screen is finished so it is not kept behind the game.
        FindCardActivity.clearStaticFields();
        FlashCardsApplication.getInstance().storeSelectedCards();
        Intent intent = new Intent(FindCardSetsActivity.this, FindCardActivity.class);
        startActivity(intent);
        finish();
      }
    });

    ImageButton homeButton = (ImageButton) findViewById(R.id.fp_home);
    homeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    // Start stays disabled unless the loop below finds a selected model, so an empty list leaves
    // it disabled.
    startButton.setEnabled(false);

    ArrayList<CardSetModel> allCardSetModels =
        FlashCardsApplication.getInstance().getFindCardSets();
    for (CardSetModel modelElement : allCardSetModels) {
      if (modelElement.isCardSelected()) {
        startButton.setEnabled(true);
        break;
      }
    }

    // Instantiate a ViewPager and a PagerAdapter.
    mPager = (ViewPager) findViewById(R.id.cardsets_pager);
    mPager.setVisibility(mPagerVisibility);
    mPagerAdapter = new CardSetsSlidePagerAdapter(getSupportFragmentManager());
    mPager.setAdapter(mPagerAdapter);
    // The page comes from the static mPosition, which onPause and onResume keep up to date.
    mPager.setCurrentItem(mPosition);

    // Bind the title circleIndicator to the adapter
    CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    circleIndicator.setViewPager(mPager);

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rows and columns can differ after a rotation, so getCount recomputes the page count and
    // POSITION_NONE makes every page fragment rebuild.
    mPager.getAdapter().notifyDataSetChanged();
  }

  @Override
  protected void onResume() {
    if (mPager != null) {
      // The current page is captured before the refresh, because the refresh recreates all pages.
      mPosition = mPager.getCurrentItem();
      mPager.getAdapter().notifyDataSetChanged();
    }
    super.onResume();
    FlashCardsApplication.setCardSetsActivity(this);
    System.gc();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Pass on the activity result to the helper for handling
    boolean resultFromIAB =
        FlashCardsApplication.getInstance().getShopAndroidHandler()
            .onActivityResult(requestCode, resultCode, data);
    // The billing handler returns true when it consumed the result; only otherwise does the
    // default handling run.
    if (!resultFromIAB) {
      // not handled by billing, so handle it ourselves
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Restarts this screen from its own launching intent, so earlier extras persist; the current
   * page and a visible pager are added before finishing and starting again.
   */
  public void runPurchasedCardSet() {
    // Immediately restart the activity
    Intent intent = getIntent();
    intent.putExtra("com.vallavio.android.flashcards.CARD_SET_SCROLL_PAGE_POSITION",
        mPager.getCurrentItem());
    intent.putExtra("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY",
        View.VISIBLE);
    finish();
    startActivity(intent);
  }

  @Override
  public void refreshViews() {
    // Any exception during the refresh is printed and swallowed so callers are not interrupted.
    try {
      mPager.getAdapter().notifyDataSetChanged();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void onCardSetViewSelected(View selected) {

    ArrayList<CardSetModel> allCardSetModels =
        FlashCardsApplication.getInstance().getFindCardSets();
    CardSetModel cardSetModel = ((CardSetView) selected).getModel();
    CardSetView cardSetView = (CardSetView) selected;

    // Without an owned full purchase only the set at index 0 can be toggled; tapping any later set
    // starts the purchase instead. Example: sets [A, B, C], nothing owned, tap B, index 1,
    // purchaseAll runs. A model not found gives -1 and is toggled.
    int cardSetPosition = allCardSetModels.indexOf(cardSetModel);

    if (cardSetPosition >= 1 && !isAllOwned()) {
      // purchase all option!
      purchaseAll();
    } else {
      cardSetModel.setCardSelection(!cardSetModel.isCardSelected());
      cardSetView.setCardViewSelection(cardSetModel.isCardSelected());
      // check for all unselected options
      if (!cardSetModel.isCardSelected()) {
        startButton.setEnabled(false);
        for (CardSetModel modelElement : allCardSetModels) {
          if (modelElement.isCardSelected()) {
            startButton.setEnabled(true);
            break;
          }
        }
      } else {
        startButton.setEnabled(true);
      }
    }

  }

  @Override
  public void onBackPressed() {
    // Back always goes to MainMenuActivity and finishes this screen; the home button uses the same
    // path.
    Intent intent = new Intent(this, MainMenuActivity.class);
    startActivity(intent);
    finish();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onCreate reads back only the visibility value; the page index is restored from mPosition
    // instead.
    outState.putInt("com.vallavio.android.flashcards.CARD_SET_SCROLL_PAGE_POSITION",
        mPager.getCurrentItem());
    outState.putInt("com.vallavio.android.flashcards.INTENT_CARD_SET_SCROLL_PAGE_VISIBILITY",
        mPager.getVisibility());
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mPager != null) {
      // Caching the page in the static field lets the next instance open on the same page.
      mPosition = mPager.getCurrentItem();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  public void purchaseAll() {
    // BILLING HERE
    FlashCardsApplication.getInstance().getShopAndroidHandler()
        .buyPurchase("com.vallavio.android.flashcards.full_game.usen");
  }

  @Override
  public boolean isAllOwned() {
    // Ownership is true if any one of three purchases is held: find-picture, all-in-one, or the
    // full-game product as reported by the shop handler.
    return FlashCardsApplication.getInstance().isFindPicturePurchaseOwned()
        || FlashCardsApplication.getInstance().isAllInOnePurchaseOwned()
        || FlashCardsApplication.getInstance().getShopAndroidHandler()
            .isPurchaseOwned("com.vallavio.android.flashcards.full_game.usen");
  }

  @Override
  protected void onDestroy() {
    ArrayList<CardSetModel> allCardSetModels =
        FlashCardsApplication.getInstance().getFindCardSets();
    // Every shared model is disposed when this screen is destroyed.
    for (CardSetModel model : allCardSetModels) {
      model.dispose();
    }
    super.onDestroy();
  }

  /**
   * private class that supports scrolling of card sets
   * 
   */
  public class CardSetsSlidePagerAdapter extends FragmentPagerAdapter {

    /**
     * Read lazily on the first getCount call; while it is 0 (an empty list) the list size is
     * re-read on every call.
     */
    private int cardSetModelsCount;
    /**
     * -1 means no page count has been computed yet.
     */
    private int pagesCount = -1;
    private DrawHelper mDrawHelper;

    public CardSetsSlidePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int i) {
      // Each page is a fresh fragment that receives only its page index and slices the model list
      // itself.
      FindCardSetsPageFragment frg = new FindCardSetsPageFragment();
      frg.pagePosition = i;
      return frg;
    }

    @Override
    public int getCount() {
      if (mDrawHelper == null) {
        mDrawHelper = new DrawHelper(getBaseContext());
      }
      if (cardSetModelsCount == 0) {
        cardSetModelsCount = FlashCardsApplication.getInstance().getFindCardSets().size();
      }
      // Float division then ceiling, so a partial last page still counts. Example: 10 sets on a
      // 2-column by 3-row grid is 6 per page, and ceil(10 / 6) gives 2 pages.
      int currentPagesCount =
          (int) Math.ceil((float) cardSetModelsCount
              / (mDrawHelper.getCardSetColumns() * mDrawHelper.getCardSetRows()));
      // When the grid size changes after an earlier count, the adapter notifies its observers;
      // resetting to -1 first keeps a nested getCount call from notifying again.
      if (currentPagesCount != pagesCount && pagesCount != -1) {
        pagesCount = -1;
        notifyDataSetChanged();
      }
      pagesCount = currentPagesCount;
      return pagesCount;
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE marks every existing page as gone, so each refresh destroys and recreates
      // all page fragments.
      return POSITION_NONE;
    }

  }
}

/*
 * One page of the card-set pager: takes its slice of the application's card-set list from
 * pagePosition and DrawHelper's rows by columns grid, shows it in a GridView, and forwards taps to
 * FindCardSetsActivity.onCardSetViewSelected. pagePosition must be set before onCreateView runs,
 * which the pager adapter does right after construction. CardSetsGridViewAdapter reads only the
 * copied slice in mCardSetModels.
 */
package com.vallavio.android.flashcardsusen.find_card;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.vallavio.android.flashcardsusen.DrawHelper;
import com.vallavio.android.flashcardsusen.FlashCardsApplication;
import com.vallavio.android.flashcardsusen.R;
import com.vallavio.android.flashcardsusen.cardsets.CardSetView;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;

import java.util.ArrayList;

public class FindCardSetsPageFragment extends Fragment {

  private int mRows;
  private int mColumns;
  private ArrayList<CardSetModel> mCardSetModels;

  private GridView gridView;

  /**
   * Zero-based page index, set by the pager adapter right after construction.
   */
  public int pagePosition;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout resource that'll be returned
    ViewGroup rootView =
        (ViewGroup) inflater.inflate(R.layout.fragment_cardsets_slide_page, container, false);
    // The instance is kept across recreation, which preserves pagePosition because it is a plain
    // field and not in arguments. A page rebuilt after the process was killed reads it back from
    // its saved state.
    setRetainInstance(true);
    // A saved value overrides the field.
    if (savedInstanceState != null) {
      pagePosition = savedInstanceState.getInt("pagePosition");
    }

    ArrayList<CardSetModel> allCardSetModels =
        FlashCardsApplication.getInstance().getFindCardSets();

    DrawHelper drawHelper = new DrawHelper(getActivity());
    mRows = drawHelper.getCardSetRows();
    mColumns = drawHelper.getCardSetColumns();

    int cardsOnPage = mRows * mColumns;
    // A page whose start lies past the list gets no grid or adapter. Example: 10 sets, 6 per page,
    // page 1 slices 6 to 12, clamped to 10, giving four sets; page 2 starts at 12, which is at
    // least 10, so it stays empty.
    if (pagePosition * cardsOnPage < allCardSetModels.size()) {
      int sliceStart = pagePosition * cardsOnPage;
      int sliceEnd = (pagePosition + 1) * cardsOnPage;
      if (sliceEnd > allCardSetModels.size()) {
        sliceEnd = allCardSetModels.size();
      }
      // subList is a view of the shared list, so it is copied to give the grid a fixed slice.
      mCardSetModels = new ArrayList<CardSetModel>(allCardSetModels.subList(sliceStart, sliceEnd));

      gridView = (GridView) rootView.findViewById(R.id.fragment_cardssets_slide_page_gridview);
      LinearLayout.LayoutParams llp =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      llp.setMargins(drawHelper.dpToPx(drawHelper.getCardSetScrollPaddingLeft()),
          drawHelper.dpToPx(drawHelper.getCardSetScrollPaddingTop()),
          drawHelper.dpToPx(drawHelper.getCardSetScrollPaddingRight()),
          drawHelper.dpToPx(drawHelper.getCardSetScrollPaddingBottom()));
      gridView.setLayoutParams(llp);

      gridView.setNumColumns(mColumns);
      gridView.setVerticalSpacing(drawHelper.dpToPx(drawHelper.getCardSetRowsSpacing()));
      gridView.setAdapter(new CardSetsGridViewAdapter(getActivity()));
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          ((FindCardSetsActivity) getActivity()).onCardSetViewSelected(v);
        }
      });

    }

    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("pagePosition", pagePosition);
  }

  public class CardSetsGridViewAdapter extends BaseAdapter {

    private Context mContext;

    public CardSetsGridViewAdapter(Context c) {
      mContext = c;
    }

    @Override
    public int getCount() {
      // Only reached when a slice was built, since the grid gets an adapter only then.
      return mCardSetModels.size();
    }

    @Override
    public Object getItem(int position) {
      return mCardSetModels.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The id is the position within this page, not the index in the full list.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      CardSetView cardSetView;
      // A recycled view is reused when given; only new views are built, each receiving the full
      // card-set list.
      if (convertView == null) {
        cardSetView =
            new CardSetView(mContext, null, 1, FlashCardsApplication.getInstance()
                .getFindCardSets());
      } else {
        cardSetView = (CardSetView) convertView;
      }
      CardSetModel currModel = mCardSetModels.get(position);
      cardSetView.setModel(currModel);
      // Selection is reapplied on every bind because a recycled view still shows its previous
      // model's state.
      cardSetView.setCardViewSelection(currModel.isCardSelected());
      return cardSetView;
    }

  }
}

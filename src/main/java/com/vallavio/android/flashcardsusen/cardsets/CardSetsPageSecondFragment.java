/*
 * Shows one page of the second collection's card sets as a grid. The pager adapter in
 * CardSetsSecondActivity creates instances and sets pagePosition, which picks the slice of
 * getCardSetsSecond sized by DrawHelper's rows times columns. The slice is copied and bound to the
 * GridView through the inner adapter. Taps on a cell go back to that activity with the cell's
 * model. The page number is saved to the state bundle under the same key onCreateView reads.
 */
package com.vallavio.android.flashcardsusen.cardsets;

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
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;

import java.util.ArrayList;

public class CardSetsPageSecondFragment extends Fragment {
	
	/**
	 * Set by CardSetsSlidePagerAdapter.getItem right after construction, before the view exists.
	 */
	public int pagePosition;
	private GridView gridView;
	private ArrayList<CardSetModel> mCardSetModels;
	private int mRows;
	private int mColumns;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cardsets_slide_page, container, false);
		// A retained instance keeps pagePosition, a plain field, across configuration changes. A page
		// rebuilt after the process was killed reads it back from its saved state.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			pagePosition = savedInstanceState.getInt("pagePosition");
		}
	
		final ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSetsSecond(); 
		
		DrawHelper drawHelper = new DrawHelper(getActivity());
		mRows = drawHelper.getCardSetRows(); 
		mColumns = drawHelper.getCardSetColumns();

		int cardsOnPage = mRows * mColumns;
		// Past-the-end pages return the bare layout. With 12 sets on a 3 by 3 grid, page 2 starts
		// at 18, so it shows nothing and mCardSetModels stays null.
		if(pagePosition * cardsOnPage >= allCardSetModels.size()) {
			return rootView;
		}
		
		int sliceStart = pagePosition * (cardsOnPage); 
		int sliceEnd = (pagePosition + 1) * (cardsOnPage);
		// Example: 12 sets with 9 per page give page 1 the range 9 to 18, clamped to 12, so it
		// shows three cards.
		if(sliceEnd > allCardSetModels.size()) {
			sliceEnd = allCardSetModels.size();
		}
		
		// Copying detaches the page from later changes to the shared list.
		mCardSetModels = new ArrayList<CardSetModel>(allCardSetModels.subList(sliceStart, sliceEnd));
		
		gridView = (GridView)rootView.findViewById(R.id.fragment_cardssets_slide_page_gridview);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins come in dp from DrawHelper and are converted to pixels.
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Cells are CardSetViews because getView builds nothing else. The host must be a
				// CardSetsSecondActivity or the cast throws.
				CardSetsSecondActivity cardSetsSecondActivity = (CardSetsSecondActivity) getActivity();
				cardSetsSecondActivity.onCardSetViewSelected(((CardSetView)view).getModel());
			}
		});
		
		return rootView;
	}
	
	public class CardSetsGridViewAdapter extends BaseAdapter {
		
	    private Context mContext;

	    public CardSetsGridViewAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return mCardSetModels.size();
	    }

	    public Object getItem(int position) {
	        return mCardSetModels.get(position);
	    }

	    public long getItemId(int position) {
	        // Ids are positions within this page only, so they repeat across pages.
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        CardSetView cardSetView;
	        if (convertView == null) { // if it's not recycled, initialize some attributes
	        	cardSetView = new CardSetView(mContext, null, 3, FlashCardsApplication.getInstance().getCardSetsSecond());
	        } else {	        
	        	cardSetView = (CardSetView) convertView;
	        }
	        cardSetView.setModel(mCardSetModels.get(position));
	        
	        return cardSetView;
	    }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pagePosition", pagePosition);
	}
}

/*
 * Renders one page of the card set list that getCardSetsAds returns as a grid. The slice for
 * pagePosition is sized by the rows and columns DrawHelper reports, copied into mCardSetModels and
 * bound to a GridView through the inner adapter. pagePosition goes into the saved state so a
 * rebuilt page shows the same slice. Tapping a cell passes its model to the host, which must be a
 * CardSetsLanguagesActivity.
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

public class CardSetsPageLanguageFragment extends Fragment {
	
	/**
	 * Zero-based index of the page. With no argument bundle, the code that creates the fragment
	 * has to set this public field before onCreateView runs.
	 */
	public int pagePosition;
	private GridView gridView;
	/**
	 * Holds this page's slice only. It remains null for a page beyond the list end, where
	 * onCreateView returns before assigning it and before any adapter is set.
	 */
	private ArrayList<CardSetModel> mCardSetModels;
	private int mRows;
	private int mColumns;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cardsets_slide_page, container, false);
		// Retaining the instance keeps the plain pagePosition field across configuration changes. A
		// page rebuilt after the process was killed reads it back from its saved state.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			pagePosition = savedInstanceState.getInt("pagePosition");
		}
	
		final ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSetsAds(); 
		
		DrawHelper drawHelper = new DrawHelper(getActivity());
		mRows = drawHelper.getCardSetRows(); 
		mColumns = drawHelper.getCardSetColumns();

		int cardsOnPage = mRows * mColumns;
		// Pages that begin at or after the end show an empty grid. With 7 sets and 4 per page (2
		// rows, 2 columns), page 2 begins at 8, so it is empty.
		if(pagePosition * cardsOnPage >= allCardSetModels.size()) {
			return rootView;
		}
		
		int sliceStart = pagePosition * (cardsOnPage); 
		int sliceEnd = (pagePosition + 1) * (cardsOnPage);
		// Clamping keeps the final page partial: 7 sets at 4 per page make page 1 span 4 to 8, cut
		// to 7, so it holds three cards.
		if(sliceEnd > allCardSetModels.size()) {
			sliceEnd = allCardSetModels.size();
		}
		
		mCardSetModels = new ArrayList<CardSetModel>(allCardSetModels.subList(sliceStart, sliceEnd));
		
		gridView = (GridView)rootView.findViewById(R.id.fragment_cardssets_slide_page_gridview);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
				
				CardSetsLanguagesActivity cardSetsLanguagesActivity = (CardSetsLanguagesActivity) getActivity();
				cardSetsLanguagesActivity.onCardSetViewSelected(((CardSetView)view).getModel());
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
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        CardSetView cardSetView;
	        // A recycled view is reused as is, and setModel below rebinds it to this position's
	        // model either way. New views get the full getCardSetsAds list, not the page slice.
	        if (convertView == null) { // if it's not recycled, initialize some attributes
	        	cardSetView = new CardSetView(mContext, null, 3, FlashCardsApplication.getInstance().getCardSetsAds());
	        } else {	        
	        	cardSetView = (CardSetView) convertView;
	        }
	        cardSetView.setModel(mCardSetModels.get(position));
	        
	        return cardSetView;
	    }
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
}

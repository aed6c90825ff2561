/*
 * Renders one page of the card set list as a grid. It takes the application's full list and cuts
 * out the slice for its page number, sized by the rows and columns DrawHelper reports. It copies
 * that slice into mCardSetModels and binds it to a GridView through the inner adapter.
 * pagePosition is written to the state bundle so a rebuilt page shows the same slice. A tap on a
 * cell hands that cell's model to the hosting activity, which must be a CardSetsActivity.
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

public class CardSetsPageFragment extends Fragment {
	
	/**
	 * Zero-based page index. It is public and has no argument bundle behind it, so whoever creates
	 * the fragment sets it before the view is built.
	 */
	public int pagePosition;
	private GridView gridView;
	/**
	 * Holds only this page's models. It stays null for a page past the end of the list, because
	 * the early return in onCreateView comes first; no adapter is set in that case, so nothing
	 * reads it.
	 */
	private ArrayList<CardSetModel> mCardSetModels;
	private int mRows;
	private int mColumns;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cardsets_slide_page, container, false);
		// Keeps the plain pagePosition field across configuration changes; it is not stored in the
		// arguments. A page rebuilt after the process was killed reads it back from its saved state.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			pagePosition = savedInstanceState.getInt("pagePosition");
		}
	
		final ArrayList<CardSetModel> allCardSetModels = FlashCardsApplication.getInstance().getCardSets(); 
		
		DrawHelper drawHelper = new DrawHelper(getActivity());
		mRows = drawHelper.getCardSetRows(); 
		mColumns = drawHelper.getCardSetColumns();

		int cardsOnPage = mRows * mColumns;
		// A page that starts at or past the end keeps the empty inflated layout. Example: 10 sets
		// on a 2 by 3 grid is 6 per page, and page 2 starts at 12, which is not below 10.
		if(pagePosition * cardsOnPage >= allCardSetModels.size()) {
			return rootView;
		}
		
		int sliceStart = pagePosition * (cardsOnPage); 
		int sliceEnd = (pagePosition + 1) * (cardsOnPage);
		// The last page may be partial: with 10 sets and 6 per page, page 1 spans 6 to 12, clamped
		// to 10, giving four cards.
		if(sliceEnd > allCardSetModels.size()) {
			sliceEnd = allCardSetModels.size();
		}
		
		// The copy is independent of the shared list, whereas a subList view would fail after
		// structural changes to that list.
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
				
				// Cells are always CardSetViews, since getView returns nothing else, so the cast
				// on the view holds; the cast on the host throws if it is another activity.
				CardSetsActivity cardSetsActivity = (CardSetsActivity) getActivity();
				cardSetsActivity.onCardSetViewSelected(((CardSetView)view).getModel());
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
	        if (convertView == null) { // if it's not recycled, initialize some attributes
	        	cardSetView = new CardSetView(mContext, null, 3, FlashCardsApplication.getInstance().getCardSets());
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

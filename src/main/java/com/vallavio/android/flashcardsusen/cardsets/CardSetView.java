/*
 * Builds one tile in a card-set grid: an image inside a container, a lock overlay, a selection
 * overlay and a name label, all sized from DrawHelper measurements in the constructor. A caller
 * then binds a CardSetModel with setModel. setModel decides whether the tile is dimmed and locked
 * from three things: the model's index in the supplied list, its link, and the hosting activity's
 * ownership check. setCardViewSelection toggles the selection overlay. The context passed in must
 * be a CardSetsAbstractActivity, because setModel casts it to one.
 */
package com.vallavio.android.flashcardsusen.cardsets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavio.android.flashcardsusen.CardSetsAbstractActivity;
import com.vallavio.android.flashcardsusen.DrawHelper;
import com.vallavio.android.flashcardsusen.R;
import com.vallavio.android.flashcardsusen.datasource.CardSetModel;

import java.util.ArrayList;

public class CardSetView extends LinearLayout {
    private RelativeLayout mImageContainerView;
    private ImageView mImageView;
    private ImageView mSelectedImageView;
    private TextView mLabelView;
    private Context mContext;
    private CardSetModel mModel;
    /**
     * The bound model's position is looked up in this list; positions at or past freeItemsCount
     * are the ones that can be locked.
     */
    private ArrayList<CardSetModel> mCurrCardSetModel;
    private ImageView mLockImageView;
    private int freeItemsCount;

	public CardSetView(Context context, AttributeSet attrs,int freeItemsCount, ArrayList<CardSetModel> currentCardSetModel) { 
        super(context, attrs);
        this.freeItemsCount = freeItemsCount;
        mCurrCardSetModel = currentCardSetModel;
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with attachToRoot true, so the layout's children become children of this view
        // and the findViewById lookups below search them.
        final View view = layoutInflater.inflate(R.layout.view_cardset, this, true);        
        mImageContainerView = (RelativeLayout)view.findViewById(R.id.view_cardsets_image_container);
        mImageView = (ImageView)view.findViewById(R.id.view_cardsets_image);                
        mLockImageView = (ImageView)view.findViewById(R.id.view_cardsets_image_lock);
        mSelectedImageView = (ImageView)view.findViewById(R.id.view_cardsets_image_selected);
        mLabelView = (TextView)view.findViewById(R.id.view_cardsets_name);
        
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Calibri.ttf");
        mLabelView.setTypeface(font);
        
        DisplayMetrics display = mContext.getResources().getDisplayMetrics();
        int densityDpi = display.densityDpi;
        // getDimension already returns pixels for the current density, so the size is applied in
        // px units to avoid scaling it twice; on denser screens the layout's own text size is
        // kept.
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
        	mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.card_sets_text_view_size));
        }
                
        DrawHelper drawHelper = new DrawHelper(mContext);        
        int imageContainerWidth = drawHelper.getCardSetImageWidth();
        int imageContainerHeight = drawHelper.getCardSetImageHeight();
        
        // The container width is the helper's width plus 15%, rounded, then converted from dp to
        // px: a width of 100 gives 100 + 15 = 115. The image below gets the same size so it fills
        // the container.
        LinearLayout.LayoutParams imageContainerParams = new LinearLayout.LayoutParams(drawHelper.dpToPx(imageContainerWidth + (int)Math.round(imageContainerWidth * 0.15)),
        		drawHelper.dpToPx(imageContainerHeight));        
        mImageContainerView.setLayoutParams(imageContainerParams);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(drawHelper.dpToPx(imageContainerWidth + (int)Math.round(imageContainerWidth * 0.15)),
        		drawHelper.dpToPx(imageContainerHeight));        
		mImageView.setLayoutParams(imageParams);
		        
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(drawHelper.dpToPx(drawHelper.getCardSetLabelWidth()),
        		drawHelper.dpToPx(drawHelper.getCardSetLabelHeight()));        
        mLabelView.setLayoutParams(labelParams);
    }
	
	
    public void setCardViewSelection(boolean isSelected) {
        if (!isSelected) {            
        	mSelectedImageView.setVisibility(View.INVISIBLE);
        } else {        	
        	mSelectedImageView.setVisibility(View.VISIBLE);
        }
    }
    
    public void setModel(CardSetModel model) {
        mModel = model;
        mLabelView.setText(mModel.getName());
        mImageView.setImageBitmap(mModel.getImageDrawable());
        CardSetsAbstractActivity parentActivity = (CardSetsAbstractActivity)mContext;
        // Binding always clears the selection overlay, so a newly bound tile starts unselected
        // until setCardViewSelection is called.
        mSelectedImageView.setVisibility(View.INVISIBLE);
        // All three conditions must hold for the lock. With freeItemsCount 3, a model at index 4
        // with no link is dimmed to alpha 178 of 255 and shows the lock, unless the activity
        // reports everything owned. A model missing from the list has index -1 and is never
        // locked.
        if (mCurrCardSetModel.indexOf(mModel)>=freeItemsCount && mModel.getmLink() == null && (!parentActivity.isAllOwned())) {
        	mImageView.setAlpha(178);
        	mLockImageView.setVisibility(View.VISIBLE);
        } else {
        	mImageView.setAlpha(255);
        	mLockImageView.setVisibility(View.INVISIBLE);
        }
    }
    
    public CardSetModel getModel() {
        return mModel;
    }    
}

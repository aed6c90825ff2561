/*
 * A ViewPager that ignores touches while the hosting CardsActivity reports an active slide show,
 * so swiping can't change pages then.
 */
package com.vallavio.android.flashcardsusen.cards;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeableViewPager extends ViewPager {

	private CardsActivity mContext;
	
	public NonSwipeableViewPager(Context context) {
		super(context);
		// The cast requires inflation inside a CardsActivity; any other context throws
		// ClassCastException.
		this.mContext = (CardsActivity) context;
	}
	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = (CardsActivity) context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (mContext.getSlideShowState()) {
			return false;
		} else {
			return super.onInterceptTouchEvent(event);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mContext.getSlideShowState()) {
			return false;
		} else {
			return super.onTouchEvent(event);
		}
		
	}

}

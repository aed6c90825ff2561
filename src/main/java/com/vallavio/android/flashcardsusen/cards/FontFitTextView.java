package com.vallavio.android.flashcardsusen.cards;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line TextView whose text size shrinks, from the size given in its layout, until the
 * text fits the view's width. Card names use it so that long names stay whole.
 */
public class FontFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE_PX = 8;

    private float mMaxTextSize;

    public FontFitTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    /**
     * Returns the largest size, at most maxSize and at least MIN_TEXT_SIZE_PX, at which the text
     * is no wider than availableWidth.
     */
    static float fitTextSize(Paint paint, String text, float availableWidth, float maxSize) {
        Paint probe = new Paint(paint);
        float size = maxSize;
        probe.setTextSize(size);
        while (size > MIN_TEXT_SIZE_PX && probe.measureText(text) > availableWidth) {
            size -= 1;
            probe.setTextSize(size);
        }
        return Math.max(size, MIN_TEXT_SIZE_PX);
    }

    private void refitText(int viewWidth) {
        int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        if (availableWidth <= 0) {
            return;
        }
        float size = fitTextSize(getPaint(), getText().toString(), availableWidth, mMaxTextSize);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(w);
        }
    }
}

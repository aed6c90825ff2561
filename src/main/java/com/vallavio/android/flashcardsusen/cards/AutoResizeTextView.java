package com.vallavio.android.flashcardsusen.cards;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The find-card game's name of the asked card; it shrinks its text to fit just like
 * FontFitTextView.
 */
public class AutoResizeTextView extends FontFitTextView {

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

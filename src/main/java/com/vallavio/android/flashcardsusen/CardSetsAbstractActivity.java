/*
 * Abstract activity base whose subclasses report whether everything is owned and refresh their
 * views on demand.
 */
package com.vallavio.android.flashcardsusen;

import android.support.v4.app.FragmentActivity;

public abstract class CardSetsAbstractActivity extends FragmentActivity {
    public abstract boolean isAllOwned();
    public abstract void refreshViews();
}

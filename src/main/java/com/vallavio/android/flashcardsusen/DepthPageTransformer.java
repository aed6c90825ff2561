package com.vallavio.android.flashcardsusen;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change effect for the card pager: the page leaving to the left slides away as usual, the
 * page leaving to the right stays in place, fades out and shrinks, as if it lay deeper.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            // Off screen on either side.
            page.setAlpha(0);
        } else if (position <= 0) {
            // The page moving out to the left, or the one in the middle.
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // The page on the right: counter the slide and shrink it between MIN_SCALE and 1.
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
